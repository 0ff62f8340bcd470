/*
 * Renders one student row of a lazy list, reading the student's status and motif from shared maps
 * and passing handlers that write changes back into them.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.repository.Student

@Composable
fun LazyItemScope.PresenceItem(
    items: List<Student>,
    index: Int,
    statuses: SnapshotStateMap<String, String>,
    motifs: SnapshotStateMap<String, String>,
) {
    val s = items[index]
    // A student with no entry shows as PRESENT with an empty motif; the handlers are remembered
    // per map and student, so recomposition reuses them.
    PresenceStudentRow(
        student = s,
        status = statuses[s.matricule] ?: "PRESENT",
        motif = motifs[s.matricule] ?: "",
        onStatusChange = remember(statuses, s) { StatusChangeHandler(statuses, s) },
        onMotifChange = remember(motifs, s) { MotifChangeHandler(motifs, s) },
    )
}
