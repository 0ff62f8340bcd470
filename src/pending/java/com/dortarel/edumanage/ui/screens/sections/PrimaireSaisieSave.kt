/*
 * Posts one subject's typed scores for the response's room and year, the chosen term and the
 * evaluation type. It then updates the message and error states from the result and clears the
 * saving flag after either outcome.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.SecMatiere
import com.dortarel.edumanage.data.network.SecPrimaireResponse
import com.dortarel.edumanage.data.network.SectionsApi

suspend fun primaireSaisieSave(
    primaireResponse: SecPrimaireResponse,
    api: SectionsApi,
    context: SecContext,
    matiere: SecMatiere,
    map: SnapshotStateMap<String, String>,
    typeEvalState: MutableState<String>,
    loadable: Loadable<SecPrimaireResponse>,
    messageState: MutableState<String?>,
    erreursState: MutableState<List<String>>,
    savingState: MutableState<Boolean>,
) {
    // Each matricule maps to a one-entry map keyed by the subject id. Comma decimals are
    // rewritten, so "14,5" is sent as "14.5", and pupils without input are sent as empty strings.
    val scores = primaireResponse.eleves.associate { resultat ->
        val label = map[resultat.matricule].orEmpty()
        resultat.matricule to mapOf(matiere.id.toString() to label.replace(',', '.'))
    }
    api.primaireSave(
        salle = primaireResponse.salle,
        annee = primaireResponse.annee,
        trimestre = context.trimestre,
        typeEval = typeEvalState.value,
        scores = scores,
    )
        .onSuccess {
            // A blank server message is stored as null rather than as empty text.
            messageState.value = it.message.ifBlank { null }
            erreursState.value = it.erreurs
            // The reload starts only after the message and errors are set.
            loadable.reload()
        }
        .onFailure { erreursState.value = listOf(it.message ?: "Enregistrement impossible.") }
    savingState.value = false
}
