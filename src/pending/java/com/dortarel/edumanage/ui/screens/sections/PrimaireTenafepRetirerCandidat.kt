/*
 * Withdraws one candidate for the given year through tenafepRetirer, then passes the result to
 * primaireTenafepScreenApply together with the screen's data, error, year and message states.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.SecCandidat
import com.dortarel.edumanage.data.network.SecTenafep
import com.dortarel.edumanage.data.network.SectionsApi

internal suspend fun primaireTenafepRetirerCandidat(
    api: SectionsApi,
    annee: String,
    candidat: SecCandidat,
    dataState: MutableState<SecTenafep?>,
    errorState: MutableState<String?>,
    anneeState: MutableState<String>,
    messageState: MutableState<String?>
) {
    // Only candidat.id is sent. No other field of the candidate is read here.
    primaireTenafepScreenApply(dataState, errorState, anneeState, messageState, api.tenafepRetirer(annee, candidat.id))
}
