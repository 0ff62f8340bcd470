package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.SnEleve
import kotlin.collections.IndexedValue

/**
 * Sorts indexed students by their entered score, descending.
 * Highest score first; missing or unparsable scores count as -1 and sort last.
 */


class NoteComparator(private val values: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>) : Comparator<IndexedValue<SnEleve>> {
    override fun compare(a: IndexedValue<SnEleve>, b: IndexedValue<SnEleve>): Int {
        // Commas become dots so decimal-comma entries like "12,5" parse; missing or unparsable
        // values become -1 and sort after any real score.
        val valB = values[b.value.matricule]?.replace(',', '.')?.toDoubleOrNull() ?: -1.0
        val valA = values[a.value.matricule]?.replace(',', '.')?.toDoubleOrNull() ?: -1.0
        // B before A gives descending order.
        return compareValues(valB, valA) // Descending
    }
}
