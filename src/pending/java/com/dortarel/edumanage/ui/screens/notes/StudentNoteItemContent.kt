/*
 * Renders one roster row of the notes list by taking the student at index and connecting its row
 * to the shared cotes map.
 */
package com.dortarel.edumanage.ui.screens.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dortarel.edumanage.data.repository.RosterEntry

@Composable
internal fun LazyItemScope.StudentNoteItemContent(
    items: List<RosterEntry>, index: Int, cotes: SnapshotStateMap<Int, String>,
    locked: Boolean, maxCoteState: MutableState<Double>,
) {
    // index must lie within items, or this throws.
    val item = items[index]
    StudentNoteRow(
        entry = item,
        value = cotes[item.idinscription] ?: "",
        maxCote = maxCoteState.value,
        locked = locked,
        onChange = remember(cotes, item) { { v: String -> cotes[item.idinscription] = v } },
    )
}
