/*
 * Sends a sanction for the selected incident, dated today, and reports the result through the
 * caller's Compose state: onCreated on success, else an error message.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DisciplineIncidentDto
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun sanctionCreate(api: EduApiClient,
                           sel: DisciplineIncidentDto,
                           today: String,
                           typeSanction: MutableState<String>,
                           categorie: MutableState<String>,
                           note: MutableState<String>,
                           onCreated: () -> Unit,
                           error: MutableState<String?>,
                           saving: MutableState<Boolean>) {
    // Type and note are trimmed but category is not; a rejected response with a blank error shows
    // a generic message.
    api.disciplineCreateSanction(
        id = sel.id,
        matricule = sel.matricule,
        typeSanction = typeSanction.value.trim(),
        categorie = categorie.value,
        dateDebut = today,
        motif = note.value.trim(),
    ).onSuccess { resp ->
        if (resp.success) onCreated() else error.value = resp.error.ifBlank { "Échec." }
    }.onFailure { e ->
        error.value = e.message ?: "Échec de l'enregistrement."
    }
    // Cleared after either outcome, success or failure.
    saving.value = false
}
