/*
 * Updates an existing programme item through the sections API and hands the result to
 * applyProgrammeResult with the screen states.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.SecProgItem
import com.dortarel.edumanage.data.network.SecProgramme
import com.dortarel.edumanage.data.network.SectionsApi

private suspend fun save(
    api: SectionsApi,
    type: String,
    item: SecProgItem,
    libelle: MutableState<String>,
    points: MutableState<String>,
    ordre: MutableState<String>,
    actif: MutableState<Boolean>,
    programme: MutableState<SecProgramme?>,
    error: MutableState<String?>,
    ok: MutableState<String?>,
) {
    // Points are sent only for "matiere" items, otherwise "0"; a non-integer ordre such as "2b"
    // becomes 0; the label is trimmed.
    applyProgrammeResult(
        programme, error, ok,
        api.programmeModifier(
            type, item.id, libelle.value.trim(),
            if (item.categorie == "matiere") points.value else "0",
            ordre.value.toIntOrNull() ?: 0, actif.value,
        ),
    )
}
