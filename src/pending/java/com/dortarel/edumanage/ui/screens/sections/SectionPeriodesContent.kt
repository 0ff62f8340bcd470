/*
 * Draws the body of the periods screen from shared states. Error and message notices come first.
 * Then it shows either a loading placeholder or, once a response exists, a notice about active
 * periods followed by one card per period. Each card hands its row to SectionPeriodesRowContent
 * with the same scope, api and states, so actions on a row can update what this function reads.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.SecPeriodeRow
import com.dortarel.edumanage.data.network.SecPeriodesResponse
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.SectionPeriodesContent(scope: CoroutineScope, api: SectionsApi, type: String, editState: MutableState<SecPeriodeRow?>, dataState: MutableState<SecPeriodesResponse?>, errorState: MutableState<String?>, messageState: MutableState<String?>) {
    val error = sectionPeriodesError(errorState)
    if (error != null) {
        NativeNotice(error, true)
    }
    val message = sectionPeriodesMessage(messageState)
    if (message != null) {
        NativeNotice(message, false)
    }
    val response = sectionPeriodesData(dataState)
    // The loader appears only while there is neither a response nor an error, so a failed load
    // shows its notice instead of loading.
    if (response == null) {
        if (sectionPeriodesError(errorState) == null) {
            NativeLoading(3)
        }
    } else {
        // An active count of exactly 1 gets the default-period text; error styling is used only
        // when the count is 0.
        NativeNotice(
            message = if (response.actives == 1) "Une période active : la saisie et les écrans s'y positionnent par défaut." else "Aucune période active pour cette section.",
            error = response.actives == 0,
        )
        for (p in response.periodes) {
            // Active periods get a green border; other periods pass null as the border colour.
            NativeCard(
                borderColor = if (p.active) NativePalette.green else null,
                content = {
                    SectionPeriodesRowContent(scope = scope, api = api, type = type, p = p, editState = editState, dataState = dataState, errorState = errorState, messageState = messageState)
                },
            )
        }
    }
}
