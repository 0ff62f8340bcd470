/*
 * Saves the edited fields of one candidate. It reads the current value of each form state, builds
 * a SecCandidatEdit keyed by the candidate's id, and sends it with the year through tenafepUpdate.
 * The result then goes to primaireTenafepScreenApply along with the screen states. The function is
 * suspend, so it must be called from a coroutine.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.SecCandidat
import com.dortarel.edumanage.data.network.SecCandidatEdit
import com.dortarel.edumanage.data.network.SecTenafep
import com.dortarel.edumanage.data.network.SectionsApi

internal suspend fun primaireTenafepSaveCandidat(
    api: SectionsApi,
    annee: String,
    candidat: SecCandidat,
    numeroState: MutableState<String>,
    centreCState: MutableState<String>,
    statutState: MutableState<String>,
    pctState: MutableState<String>,
    ecoleState: MutableState<String>,
    dateOState: MutableState<String>,
    obsState: MutableState<String>,
    dataState: MutableState<SecTenafep?>,
    errorState: MutableState<String?>,
    anneeState: MutableState<String>,
    messageState: MutableState<String?>
) {
    // Values are read from the states once, at call time, so later edits are not included. The
    // arguments are positional, so their order must match SecCandidatEdit's constructor.
    val body =
        SecCandidatEdit(candidat.id, numeroState.value, centreCState.value, statutState.value, pctState.value, ecoleState.value, dateOState.value, obsState.value)
    primaireTenafepScreenApply(dataState, errorState, anneeState, messageState, api.tenafepUpdate(annee, body))
}
