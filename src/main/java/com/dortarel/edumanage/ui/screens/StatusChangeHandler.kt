/*
 * Stores a status in the shared map under the student's matricule, as a callback usable wherever a
 * (String) -> Unit is expected.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.repository.Student

internal class StatusChangeHandler(
    private val statuses: SnapshotStateMap<String, String>,
    private val student: Student,
) : (String) -> Unit {
    override fun invoke(status: String) { statuses[student.matricule] = status }
}
