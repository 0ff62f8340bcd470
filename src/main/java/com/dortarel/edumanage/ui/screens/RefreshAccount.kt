/*
 * Reloads the signed-in account from the server into Compose state holders; status text is written
 * only when showStatus is true, so silent refreshes keep any earlier message, and the refreshing
 * flag is cleared whatever the result.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient

suspend fun refreshAccount(
    api: EduApiClient,
    showStatus: Boolean,
    name: MutableState<String>,
    role: MutableState<String>,
    matricule: MutableState<String>,
    username: MutableState<String>,
    photo: MutableState<String>,
    status: MutableState<String>,
    refreshing: MutableState<Boolean>
) {
    api.me()
        .onSuccess { info ->
            name.value = info.displayName.ifBlank {
                info.username.ifBlank { "Utilisateur" }
            }
            role.value = info.role
            matricule.value = info.matricule.orEmpty()
            username.value = info.username
            photo.value = info.photo.trim()
            if (showStatus) {
                status.value = "Profil actualisé"
            }
        }.onFailure {
            if (showStatus) {
                status.value = "Impossible de contacter l'école"
            }
        }
    refreshing.value = false
}
