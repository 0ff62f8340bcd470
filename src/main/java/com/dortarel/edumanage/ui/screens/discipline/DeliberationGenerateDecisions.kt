/*
 * Asks the server to generate the decisions of the deliberation with the given id and sets a
 * confirmation message when it succeeds.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineActionResponse
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun deliberationGenerateDecisions(
    api: EduApiClient,
    id: Int,
    message: MutableState<String>
) {
    val result: Result<DisciplineActionResponse> = api.disciplineGenerateDecisions(id)
    // A failed call or rejected request changes nothing.
    result.onSuccess {
        if (it.success) {
            message.value = "Décisions générées."
        }
    }
}
