/*
 * Draws a tappable row for one student, and tapping it selects that student and clears any error
 * message.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.theme.EduColors

private class StudentListRow(
    private val studentState: MutableState<Student?>,
    private val errorMsgState: MutableState<String?>,
) : @Composable (Student) -> Unit {
    @Composable
    override fun invoke(st: Student) {
        EduListRow(
            title = st.fullName,
            sub = "${st.matricule} · ${st.salle}",
            initials = st.nom.take(1) + st.postnom.take(1),
            tileColor = EduColors.tileFees,
            onClick = {
                studentState.value = st
                errorMsgState.value = null
            },
        )
    }
}
