/*
 * Secondary button that clears the shared receipt, selected student, amount text and search query
 * states in one click.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduSecondaryButton

private class NewEncaissementButton(
    private val receiptState: MutableState<String?>,
    private val studentState: MutableState<Student?>,
    private val montantState: MutableState<String>,
    private val queryState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        EduSecondaryButton(
            text = "Nouvel encaissement",
            onClick = {
                receiptState.value = null
                studentState.value = null
                montantState.value = ""
                queryState.value = ""
            },
        )
    }
}
