/*
 * Submits a teacher's correction request, a proposed value plus a reason, for one key, and enables
 * the button from shared mutable states. A click marks sending, clears the error and launches the
 * request on the given scope. Success closes the correction prompt, posts a notice and bumps the
 * reload counter, while failure stores a user-facing message.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.teacherCorrectionRequest
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.phoneOk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TeacherCorrectionSubmitButton(
    private val phone: Boolean,
    private val sendingState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val key: String,
    private val valueState: MutableState<String>,
    private val motifState: MutableState<String>,
    private val askCorrectionState: MutableState<String?>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val reloadState: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // The trimmed reason needs at least 10 characters, so "  too short " (9) keeps the button
        // disabled; the phone check applies only when phone is true.
        val enabled = !sendingState.value && valueState.value.isNotBlank() &&
            (!phone || phoneOk(valueState.value)) && motifState.value.trim().length >= 10
        /*
         * Lambda de clic mémorisée ; recréée seulement quand l'un des états
         * ou dépendances passés en clé change.
         */
        val onClick = remember(sendingState, errState, scope, api, key, valueState, motifState) {
            {
                // Set before launching so the button disables at once and a second tap cannot
                // start a duplicate request.
                sendingState.value = true
                errState.value = null
                scope.launch {
                    // Value and reason are read and trimmed when the coroutine runs.
                    api.teacherCorrectionRequest(key, valueState.value.trim(), motifState.value.trim())
                        .onSuccess {
                            askCorrectionState.value = null
                            noticeState.value = "Demande envoyée à la direction. Vous serez notifié de sa décision." to false
                            reloadState.value = reloadState.value + 1
                        }
                        .onFailure { errState.value = it.userFacingMessage() }
                    // Runs after either branch, which re-enables the button and restores its
                    // label.
                    sendingState.value = false
                }
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text(if (sendingState.value) "Envoi…" else "Envoyer", fontWeight = FontWeight.Bold)
        }
    }
}
