/*
 * Uploads a picked image as the avatar and reports the outcome through caller-owned Compose
 * states. An accepted upload stores the new photo in both screen state and preferences; otherwise
 * only the status message changes.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.media.PickedImage

private suspend fun uploadPhoto(
    api: EduApiClient,
    picked: PickedImage,
    prefs: AppPreferences,
    photoState: MutableState<String>,
    statusState: MutableState<String>,
    uploadingState: MutableState<Boolean>
) {
    api.uploadAvatar(picked.bytes, picked.fileName, picked.mimeType)
        .onSuccess { result ->
            if (result.success) {
                photoState.value = result.photo
                prefs.userPhoto = result.photo
                statusState.value = "Photo de profil mise à jour"
            } else {
                // A rejected upload keeps the previous photo and falls back to fixed text when the
                // server message is blank.
                statusState.value = result.message.ifBlank { "Envoi de la photo impossible" }
            }
        }
        .onFailure { error ->
            statusState.value = error.message ?: "Envoi de la photo impossible"
        }
    // Runs after whichever outcome branch ran, so the uploading flag is cleared on success and on
    // failure alike.
    uploadingState.value = false
}
