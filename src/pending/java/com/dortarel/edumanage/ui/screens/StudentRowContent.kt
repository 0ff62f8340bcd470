/*
 * Shows one student as a list row; a tap writes that student into a shared MutableState, so
 * anything reading that state sees the new selection.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduListRow

private class StudentRowContent(
    private val selected: MutableState<Student?>,
) {
    // Row for one student; a tap makes it the selected student
    @Composable
    operator fun invoke(s: Student) {
        // Initials come from the first letters of nom and postnom, so "Ade" and "Bal" give "AB";
        // take(1) gives an empty string for an empty name instead of throwing.
        EduListRow(
            title = s.fullName,
            subtitle = "${s.matricule} · ${s.salle}",
            initials = s.nom.take(1) + s.postnom.take(1),
            photoUrl = s.photo,
            onClick = { selected.value = s },
        )
    }
}
