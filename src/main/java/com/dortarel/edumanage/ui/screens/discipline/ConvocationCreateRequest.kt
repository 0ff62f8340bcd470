/*
 * Sends a convocation for one student to the API, using the current form field values, then either
 * calls onCreated or writes an error message for the form to show.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.Student

internal suspend fun createConvocation(
    api: EduApiClient,
    student: Student,
    motif: MutableState<String>,
    canal: MutableState<String>,
    destinataire: MutableState<String>,
    contenu: MutableState<String>,
    onCreated: () -> Unit,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // Motif, recipient and content are trimmed; the channel is sent unchanged. A reply with
    // success false shows the server's error, or a fallback when that is blank.
    api.disciplineCreateConvocation(
        studentMatricule = student.matricule,
        studentSalle = student.salle,
        motif = motif.value.trim(),
        canal = canal.value,
        destinataire = destinataire.value.trim(),
        contenu = contenu.value.trim(),
    )
        .onSuccess { r ->
            if (r.success) onCreated()
            else error.value = r.error.ifBlank { "Échec." }
        }
        .onFailure { error.value = it.message ?: "Échec de la création." }
    // Reached after either outcome, so the saving flag is cleared whether creation succeeded, was
    // refused or failed.
    saving.value = false
}
