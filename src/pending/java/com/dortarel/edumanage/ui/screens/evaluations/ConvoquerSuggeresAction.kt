/*
 * Runs the convocation of suggested pupils for the selected classe and annee, shows the server's
 * message or the error, then calls load.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.evalRepechageConvoquerSuggeres
import com.dortarel.edumanage.data.network.userFacingMessage

internal suspend fun ConvoquerSuggeresAction(
    api: EduApiClient,
    busy: MutableState<Boolean>,
    classe: MutableState<String>,
    annee: MutableState<String>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    load: () -> Unit,
) {
    busy.value = true
    // The request uses the values classe and annee hold at this moment; success text goes to info
    // and clears any earlier error.
    api.evalRepechageConvoquerSuggeres(classe.value, annee.value)
        .onSuccess { info.value = it; error.value = null }
        .onFailure { error.value = it.userFacingMessage() }
    busy.value = false
    // load runs after both success and failure, so the screen refreshes either way.
    load()
}
