/*
 * Invoking it stores the teacher's matricule in the shared selected-staff state, so the selection
 * is keyed by matricule, not by the profile.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.TeacherProfile

internal class SelectTeacherClick(private val teacher: TeacherProfile, private val selectedStaff: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedStaff.value = teacher.matricule
    }
}
