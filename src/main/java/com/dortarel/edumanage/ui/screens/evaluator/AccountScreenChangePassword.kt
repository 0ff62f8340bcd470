/*
 * Sends the new password and its confirmation to the client, then reports the result through the
 * shared Compose state.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.userFacingMessage

suspend fun accountScreenChangePassword(
    client: EvaluatorClient,
    pass: MutableState<String>,
    confirm: MutableState<String>,
    message: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<Boolean>,
) {
    client.changePassword(pass.value, confirm.value)
        .onSuccess {
            // The pair's Boolean is false for success and true for failure.
            message.value = "Votre nouveau mot de passe est enregistré." to false
            pass.value = ""; confirm.value = ""
        }.onFailure { message.value = it.userFacingMessage() to true }
    // Reached after either result branch, so busy is reset.
    busy.value = false
}
