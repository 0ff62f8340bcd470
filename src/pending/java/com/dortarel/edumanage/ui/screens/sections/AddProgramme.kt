/*
 * Adds an entry to one level's programme through the sections API and passes the call's result,
 * with the programme, error and ok states, to applyProgrammeResult.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.SecProgNiveau
import com.dortarel.edumanage.data.network.SecProgramme
import com.dortarel.edumanage.data.network.SectionsApi

/** Ajout d'une entrée au programme d'un niveau. */
private suspend fun save(
    api: SectionsApi,
    type: String,
    niv: SecProgNiveau,
    libelle: MutableState<String>,
    categorie: MutableState<String>,
    points: MutableState<String>,
    programme: MutableState<SecProgramme?>,
    error: MutableState<String?>,
    ok: MutableState<String?>,
) {
    // Only the label is trimmed; category and points are sent as entered.
    applyProgrammeResult(
        programme, error, ok,
        api.programmeAjouter(type, niv.id, libelle.value.trim(), categorie.value, points.value),
    )
}
