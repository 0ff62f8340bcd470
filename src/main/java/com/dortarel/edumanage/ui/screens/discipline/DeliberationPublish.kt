/*
 * Moves the deliberation with the given id to its published status through the shared status call
 * with the "publish" action, confirming through message on success.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineActionResponse
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun deliberationPublish(
    api: EduApiClient,
    id: Int,
    message: MutableState<String>
) {
    val result: Result<DisciplineActionResponse> =
        api.disciplineDeliberationStatus(id, "publish")
    // A failed call or a rejection is ignored.
    result.onSuccess {
        if (it.success) {
            message.value = "Délibération publiée."
        }
    }
}
