/*
 * Runs named evaluator actions through the API client on the given scope, one at a time, turning
 * each outcome into a user message and an optional success callback.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvaActionResult
import com.dortarel.edumanage.data.network.evaAction
import com.dortarel.edumanage.data.network.userFacingMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Petit exécuteur d'actions partagé par les écrans Évaluateur.
 *
 * `run()` ignore tout appel tant qu'une action précédente est encore en cours
 * (`busy == true`), puis signale le succès ou l'erreur via `onMessage`.
 */
internal class Runner(
    val api: EduApiClient,
    val scope: CoroutineScope,
    val onMessage: (text: String, error: Boolean) -> Unit,
) {
    /**
     * Held as Compose state so that composables reading it recompose when an action starts or
     * ends.
     */
    var busy by mutableStateOf(false)

    fun run(action: String, fields: Map<String, Any?> = emptyMap(), onOk: (EvaActionResult) -> Unit = {}) {
        if (busy) return
        // Set before launching, so a second call made before the coroutine starts is already
        // rejected.
        busy = true
        scope.launch {
            // A blank success message becomes the default text; failures are reported with error
            // set to true and never reach then.
            api.evaAction(action, fields)
                .onSuccess { res ->
                    onMessage(res.message.ifBlank { "Modification enregistrée." }, false)
                    onOk(res)
                }
                .onFailure { onMessage(it.userFacingMessage(), true) }
            // Cleared after either outcome, so the next run can proceed.
            busy = false
        }
    }
}
