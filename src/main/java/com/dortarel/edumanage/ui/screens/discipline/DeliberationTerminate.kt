/*
 * Ends the deliberation with the given id through the shared status call with the "terminate"
 * action, and sets a confirmation message when the server accepts it.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineActionResponse
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun deliberationTerminate(
    api: EduApiClient,
    id: Int,
    message: MutableState<String>
) {
    val result: Result<DisciplineActionResponse> =
        api.disciplineDeliberationStatus(id, "terminate")
    // A failed call or a rejection is ignored.
    result.onSuccess {
        if (it.success) {
            message.value = "Délibération terminée."
        }
    }
}
