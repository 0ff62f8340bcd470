/*
 * Sends a class's attendance statuses for one day to the API and reports the outcome through
 * caller-supplied callbacks.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.EduApiClient

/**
 * Blank server messages and missing exception messages fall back to fixed French texts.
 */
internal suspend fun presenceSaveAppel(
    api: EduApiClient,
    today: String,
    statuts: SnapshotStateMap<String, String>,
    classe: String,
    message: (String) -> Unit,
    error: (String) -> Unit,
    saving: (Boolean) -> Unit,
) {
    // Saves the whole-day roll call using a snapshot copy of the current statuses.
    api.disciplineSavePresences(
        classe,
        today,
        "journee",
        statuts.toMap(),
    ).onSuccess { response ->
        message(response.message.ifBlank { "Appel enregistré." })
    }.onFailure { e ->
        error(e.message ?: "Échec de l'enregistrement.")
    }
    // Runs after either branch, so the saving flag clears on success and failure alike.
    saving(false)
}
