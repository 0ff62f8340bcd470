/*
 * Saves the edited profile through portalProfileSave and writes the result into the caller's
 * Compose state. On success it sets the returned profile, leaves editing mode and shows a
 * thank-you notice. On failure it only shows an error notice.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalProfileResponse
import com.dortarel.edumanage.data.network.portalProfileSave
import com.dortarel.edumanage.data.network.userFacingMessage

internal suspend fun savePortalProfile(
    client: EduApiClient,
    values: List<String>,
    extra: Map<String, String>,
    nid: String,
    profile: MutableState<PortalProfileResponse?>,
    editing: MutableState<Boolean>,
    notice: MutableState<Pair<String, Boolean>?>,
    saving: MutableState<Boolean>,
) {
    // values needs at least six entries, passed in this order; fewer throws before any request is
    // sent.
    portalProfileSave(
        client, values[0], values[1], values[2],
        values[3], values[4], values[5],
        extra, nid,
    ).onSuccess {
        profile.value = it
        editing.value = false
        // The Boolean in notice is false for success and true for an error.
        notice.value = "Fiche enregistrée. Merci !" to false
    }.onFailure { notice.value = it.userFacingMessage() to true }
    // Cleared after both branches, so saving ends whether the call succeeded or failed.
    saving.value = false
}
