/*
 * Stores a motif in the shared map under the student's matricule, as a callback usable wherever a
 * (String) -> Unit is expected.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.repository.Student

internal class MotifChangeHandler(
    private val motifs: SnapshotStateMap<String, String>,
    private val student: Student,
) : (String) -> Unit {
    override fun invoke(motif: String) { motifs[student.matricule] = motif }
}
