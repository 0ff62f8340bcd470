/*
 * Submits one approve or reject decision for the whole selection and reports the result through
 * the shared notice and error holders.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.identityDecide
import com.dortarel.edumanage.data.network.userFacingMessage

// Sends the approve/reject decision for all selected requests, then resets the selection and reloads.
internal suspend fun submitIdentityDecision(
    api: EduApiClient,
    selected: SnapshotStateList<Int>,
    approve: Boolean,
    note: MutableState<String>,
    notice: MutableState<String?>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    confirm: MutableState<Boolean?>,
) {
    // The selection is copied to a plain list before the call, and the note is sent trimmed.
    api.identityDecide(selected.toList(), approve, note.value.trim())
        .onSuccess { r ->
            notice.value = "${r.done} demande(s) ${if (approve) "validée(s)" else "refusée(s)"}."
            selected.clear(); note.value = ""; reload.value++
        }
        .onFailure { error.value = it.userFacingMessage() }
    // These are reset after both success and failure. Only success clears the selection and the
    // note, so a failed submit keeps them.
    busy.value = false
    confirm.value = null
}
