/*
 * Sends one domain's appreciations to the server, then either shows the server's message and
 * reloads the response or sets the error state. Once the result is handled, the saving flag is set
 * back to false.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dortarel.edumanage.data.network.SecDomaine
import com.dortarel.edumanage.data.network.SecMaternelleResponse
import com.dortarel.edumanage.data.network.SectionsApi

/** Envoie les appréciations au serveur (une entrée par élève), puis recharge. */
private suspend fun saveMaternelleAppreciations(
    data: SecMaternelleResponse,
    api: SectionsApi,
    context: SecContext,
    domaine: SecDomaine,
    saisie: SnapshotStateMap<String, String>,
    res: Loadable<SecMaternelleResponse>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Every pupil gets an entry, even one with nothing typed, which is sent as an empty string
    // under the domain id as text.
    val appreciations = data.eleves.associate { e ->
        e.matricule to mapOf(domaine.id.toString() to (saisie[e.matricule] ?: ""))
    }
    api.maternelleSave(data.salle, data.annee, context.trimestre, appreciations)
        .onSuccess {
            message.value = it.message
            res.reload()
        }
        .onFailure { error.value = it.message ?: "Enregistrement impossible." }
    saving.value = false
}
