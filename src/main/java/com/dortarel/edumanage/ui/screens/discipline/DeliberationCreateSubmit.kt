/*
 * Creates a deliberation from the trimmed title, period and class plus today's date, then reports
 * back through onCreated or the shared error state.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineActionResponse
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun deliberationCreateSubmit(
    api: EduApiClient,
    today: String,
    titre: MutableState<String>,
    periode: MutableState<String>,
    classe: MutableState<String>,
    onCreated: () -> Unit,
    error: MutableState<String>,
    saving: MutableState<Boolean>
) {
    val result: Result<DisciplineActionResponse> =
        api.disciplineCreateDeliberation(
            titre.value.trim(),
            periode.value,
            today,
            classe.value
        )
    result.onSuccess { resp ->
        if (resp.success) {
            onCreated()
        } else {
            // A blank server error is replaced by a generic text, so a rejected request still
            // shows a message.
            error.value = resp.error.takeIf { it.isNotBlank() } ?: "Échec."
        }
    }.onFailure {
        error.value = it.message ?: "Échec de la création."
    }
    // Runs after either outcome, so the saving flag is released whether the call succeeded, was
    // rejected or failed.
    saving.value = false
}
