/*
 * Lays out the profile screen in a column: a hero card fed from the shared state holders, a
 * remove-photo button shown only while a photo is set, and a notice for any status message.
 * Refresh and photo removal run through the given scope and write their results back into those
 * same holders. Those writes recompose this content.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileContent(
    scope: CoroutineScope,
    api: EduApiClient,
    pickPhoto: () -> Unit,
    prefs: AppPreferences,
    name: MutableState<String>,
    role: MutableState<String>,
    matricule: MutableState<String>,
    username: MutableState<String>,
    photo: MutableState<String>,
    refreshing: MutableState<Boolean>,
    uploadingPhoto: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    ProfileHero(
        name = name.value,
        role = roleLabel(role.value),
        matricule = matricule.value,
        username = username.value,
        photo = photo.value,
        refreshing = refreshing.value,
        uploadingPhoto = uploadingPhoto.value,
        onRefresh = remember(scope, api) {
            {
                refreshAccount(scope, refreshing, api, name, role, matricule, username, photo, status, force = true)
            }
        },
        onPickPhoto = remember(pickPhoto) { { pickPhoto() } },
    )
    // Blank, which includes whitespace-only text, counts as no photo.
    if (photo.value.isNotBlank()) {
        TextButton(
            onClick = remember(scope, api, prefs) {
                { scope.launch { removeProfilePhoto(api, prefs, photo, status) } }
            },
        ) {
            Text("Supprimer la photo de profil")
        }
    }
    // A null status shows no notice.
    status.value?.let { message ->
        NativeNotice(message)
    }
}
