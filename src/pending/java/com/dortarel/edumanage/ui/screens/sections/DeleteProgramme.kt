/*
 * Deletes a programme item by id through the sections API and routes the result into the
 * programme, error and ok states.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.SecProgItem
import com.dortarel.edumanage.data.network.SecProgramme
import com.dortarel.edumanage.data.network.SectionsApi

private suspend fun remove(
    api: SectionsApi,
    type: String,
    item: SecProgItem,
    programme: MutableState<SecProgramme?>,
    error: MutableState<String?>,
    ok: MutableState<String?>,
) {
    // Only item.id identifies what is removed.
    applyProgrammeResult(programme, error, ok, api.programmeSupprimer(type, item.id))
}
