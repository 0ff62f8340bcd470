/*
 * Sends one pupil's three abs and rem values, plus the decision and comment, through
 * api.maternelleInfos. It then shows the server message and reloads res on success, or sets error
 * on failure.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.SecEnfant
import com.dortarel.edumanage.data.network.SecMaternelleResponse
import com.dortarel.edumanage.data.network.SectionsApi

internal suspend fun saveEleveAppreciations(
    api: SectionsApi,
    data: SecMaternelleResponse,
    enfant: SecEnfant,
    abs: Map<Int, String>,
    rem: Map<Int, String>,
    decision: String,
    commentaire: String,
    res: Loadable<SecMaternelleResponse>,
    message: MutableState<String?>,
    error: MutableState<String?>
) {
    // Only keys 0 to 2 are read, and missing ones become empty strings. For example, abs {1: "x"}
    // gives ["", "x", ""], so each list always has exactly three entries.
    val r = api.maternelleInfos(
        data.salle,
        data.annee,
        enfant.matricule,
        (0..2).map { abs[it] ?: "" },
        (0..2).map { rem[it] ?: "" },
        decision,
        commentaire
    )
    r.fold(
        { message.value = it.message; res.reload() },
        { error.value = it.message ?: "Enregistrement impossible." }
    )
}
