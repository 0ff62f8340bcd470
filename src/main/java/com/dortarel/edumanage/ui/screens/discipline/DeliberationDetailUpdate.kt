/*
 * Sends the edited final score, discipline mention and observation for one decision, found by its
 * id, and sets a confirmation message only when the server reports success.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineActionResponse
import com.dortarel.edumanage.data.network.DisciplineDecisionDto
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun deliberationDetailUpdate(
    api: EduApiClient,
    dec: DisciplineDecisionDto,
    score: Float?,
    mention: String,
    obs: String,
    message: MutableState<String>
) {
    val result: Result<DisciplineActionResponse> =
        api.disciplineUpdateDecision(
            decisionId = dec.id,
            scoreFinal = score,
            mentionDiscipline = mention,
            obs = obs
        )
    // A failed call or a rejected update leaves message unchanged, so neither gives the user any
    // feedback.
    result.onSuccess {
        if (it.success) {
            message.value = "Décision mise à jour."
        }
    }
}
