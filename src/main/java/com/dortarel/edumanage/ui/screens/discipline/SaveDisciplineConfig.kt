/*
 * Sends the tolerance, delay and maximum score typed by the user to the server, then reports the
 * outcome in the message state and clears the saving flag.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient

internal suspend fun saveDisciplineConfig(
    api: EduApiClient,
    tolerance: MutableState<String>,
    delai: MutableState<String>,
    scoreMax: MutableState<String>,
    message: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // Unparseable fields fall back to the default configuration values
    val tol = tolerance.value.toIntOrNull() ?: 5
    // Input such as "72.5" is not an Int, so it also falls back to 72.
    val del = delai.value.toIntOrNull() ?: 72
    // A decimal comma such as "20,5" does not parse, giving 20.
    val max = scoreMax.value.toFloatOrNull() ?: 20f
    api.disciplineSaveConfig(tol, del, max).fold(
        onSuccess = { message.value = "Configuration sauvegardée." },
        onFailure = { message.value = it.message ?: "Échec." },
    )
    // The flag is cleared after either outcome.
    saving.value = false
}
