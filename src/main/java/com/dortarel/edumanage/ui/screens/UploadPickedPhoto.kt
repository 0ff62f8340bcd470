/*
 * Sends a picked image to the avatar upload endpoint and reports the outcome through Compose state
 * holders, saving the returned photo to preferences only when the server marks the upload
 * successful.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.media.PickedImage

private suspend fun uploadPickedPhoto(
    api: EduApiClient,
    picked: PickedImage,
    prefs: AppPreferences,
    photo: MutableState<String>,
    status: MutableState<String>,
    uploadingPhoto: MutableState<Boolean>
) {
    api.uploadAvatar(picked.bytes, picked.fileName, picked.mimeType)
        .onSuccess { upload ->
            if (upload.success) {
                photo.value = upload.photo
                prefs.userPhoto = upload.photo
                status.value = "Photo de profil mise à jour"
            } else {
                // A refusal from the server that comes with a blank message falls back to a
                // generic error text.
                status.value =
                    upload.message.ifBlank { "Envoi de la photo impossible" }
            }
        }.onFailure {
            status.value = it.message ?: "Envoi de la photo impossible"
        }
    // Cleared after every outcome, including a failed call.
    uploadingPhoto.value = false
}
