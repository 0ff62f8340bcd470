/*
 * Sends a correction request for one field. Success sets a notice and bumps the reload counter.
 * done is told the outcome: null on success, or the error message on failure, which sets no notice
 * here.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.portalCorrectionRequest
import com.dortarel.edumanage.data.network.userFacingMessage

internal suspend fun sendPortalCorrectionRequest(
    client: EduApiClient,
    field: String,
    value: String,
    motif: String,
    done: (String?) -> Unit,
    notice: MutableState<Pair<String, Boolean>?>,
    reload: MutableState<Int>,
) {
    client.portalCorrectionRequest(field, value, motif)
        .onSuccess {
            // A blank server notice falls back to the default text.
            notice.value = it.notice.ifBlank { "Demande envoyée à la direction." } to false
            done(null)
            reload.value += 1            // déclenche le rechargement de la fiche
        }
        .onFailure { done(it.userFacingMessage()) }
}
