/*
 * Sends the trimmed profile edits to the API and reports the outcome through shared state: on
 * success, a confirmation notice with flag false and a reload bump; on failure, an error notice
 * with flag true.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.userFacingMessage

private suspend fun saveProfileChanges(
    api: EduApiClient,
    changes: Map<String, String>,
    notice: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
    saving: MutableState<Boolean>,
) {
    val result = api.profileUpdate(changes.mapValues { it.value.trim() })
    result.onSuccess {
        notice.value = "Fiche enregistrée. Les champs renseignés sont maintenant protégés." to false
        reload.value += 1
    }.onFailure {
        notice.value = it.userFacingMessage() to true
    }
    // Reset after either outcome.
    saving.value = false
}
