/*
 * Removes the avatar on the server, then clears the photo in screen state and preferences, or puts
 * the failure message in status.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences

internal suspend fun removeProfilePhoto(
    client: EduApiClient,
    preferences: AppPreferences,
    photo: MutableState<String>,
    status: MutableState<String?>,
) {
    client.removeAvatar()
        .onSuccess {
            // An empty string is the no-photo value: ProfileContent hides its remove button when
            // the photo is blank.
            photo.value = ""
            preferences.userPhoto = ""
            status.value = "Photo de profil supprimée"
        }
        .onFailure { error -> status.value = error.message ?: "Suppression impossible" }
}
