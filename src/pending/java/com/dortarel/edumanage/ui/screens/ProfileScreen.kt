/*
 * Renders the signed-in user's profile page. It also acts as a small router: a remembered section
 * string chooses between the profile card and the settings, help and about sub-screens, and every
 * branch is drawn through the shared wrapper layout. Local state is seeded once from
 * AppPreferences and the API client. Later edits, such as a photo upload or a home display switch,
 * write both the remembered state and prefs, so the card updates immediately and the change
 * persists. A picked image goes from the system content picker into a coroutine that uploads it
 * and then stores the returned remote path.
 */
package com.dortarel.edumanage.ui.screens

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeAvatar
import com.dortarel.edumanage.ui.native_.NativeLogoutButton
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativeSettingsGroup
import com.dortarel.edumanage.ui.native_.NativeSettingsItem
import com.dortarel.edumanage.ui.theme.EduTheme
import kotlinx.coroutines.launch

/**
 * The same wrapper, contentPadding and state holders are handed to every sub-screen and item
 * group, so each one draws in the same frame and can change shared state such as section or
 * status.
 */
@Composable
internal fun ProfileScreen(
    activity: ComponentActivity,
    api: EduApiClient,
    prefs: AppPreferences,
    school: SchoolConfig?,
    snackbar: SnackbarHostState,
    contentPadding: PaddingValues,
    wrapper: NativeContentLayout,
    onLogout: () -> Unit,
    onOpenModule: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Reading package info can throw. On any failure the version label falls back to "1.0". The
    // call is not remembered, so it runs again on each recomposition.
    val currentVersion = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrDefault("1.0")

    // These remember calls take no keys. Prefs and the API are read only when the screen first
    // enters composition, and later outside changes are not seen until it re-enters. A blank
    // stored name shows as "Utilisateur".
    val name = remember { mutableStateOf(prefs.userName.ifBlank { "Utilisateur" }) }
    val photo = remember { mutableStateOf(prefs.userPhoto.orEmpty()) }
    val role = remember { mutableStateOf(prefs.userRole) }
    // This is a snapshot of queued offline operations taken on entry. Nothing on this screen
    // refreshes it.
    val pending = remember { mutableStateOf(api.pendingOfflineCount()) }
    val lockEnabled = remember { mutableStateOf(prefs.appLockEnabled) }
    val status = remember { mutableStateOf<String?>(null) }
    val uploadingPhoto = remember { mutableStateOf(false) }
    // This state must stay declared above the early returns below. State declared there survives a
    // switch to a sub-screen and back, while anything remembered after the returns is dropped and
    // re-created.
    val section = remember { mutableStateOf("profile") }

    // Each sub-screen receives the section holder so it can set the value back to "profile".
    // Returning early skips the launcher and card below, so they leave composition while a
    // sub-screen is shown.
    if (section.value == "settings") {
        ProfileSettingsScreen(wrapper, section, lockEnabled, contentPadding)
        return
    }
    if (section.value == "help") {
        ProfileHelpScreen(wrapper, section, snackbar, scope, contentPadding)
        return
    }
    if (section.value == "about") {
        ProfileAboutScreen(wrapper, section, currentVersion, contentPadding)
        return
    }

    // GetContent yields a null Uri when the user cancels the picker. In that case the lambda
    // returns and nothing changes.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val selected = uri ?: return@rememberLauncherForActivityResult
        // The upload runs in the composition's coroutine scope. It is therefore tied to this
        // screen staying composed.
        scope.launch {
            uploadingPhoto.value = true
            status.value = "Mise à jour de la photo…"
            // The call returns a Result. On success the remote path replaces the displayed photo
            // and is saved to prefs, so later visits show it too.
            api.uploadCompanionProfilePhoto(selected)
                .onSuccess { remotePath ->
                    photo.value = remotePath
                    prefs.userPhoto = remotePath
                    status.value = "Photo mise à jour."
                }
                .onFailure { error -> status.value = error.message ?: "Impossible d'envoyer la photo." }
            // This runs after either branch, so the spinner clears on both success and failure.
            uploadingPhoto.value = false
        }
    }

    // The wrapper receives the padding, a 12dp gap between children, and the content lambda.
    wrapper(contentPadding, Arrangement.spacedBy(12.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))
                    )
                )
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProfilePhoto(
                name = name.value,
                photo = photo.value,
                uploading = uploadingPhoto.value,
                onEdit = { pickPhoto.launch("image/*") },
                size = 92.dp,
            )
            Spacer(Modifier.height(6.dp))
            Text(name.value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The school line appears only when a school config exists and its name is not blank.
            school?.ecoleNom?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // RoundedCornerShape(50) uses percent corners, which turns the role label into a pill.
            Text(
                roleLabel(role.value),
                modifier = Modifier.padding(top = 4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.18f))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Touchez la photo pour la changer",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp,
            )
        }

        // A single notice shows the latest message from the upload, the display toggle or the
        // account items. A null value hides it.
        status.value?.let { NativeNotice(it) }

        NativeSettingsGroup {
            // The items get the live state holders, so they can switch section, change role or
            // lock, and post status text.
            ProfileAccountSettingsItems(section, onOpenModule, scope, api, uriHandler, role, lockEnabled, status)
        }

        NativeSettingsGroup {
            // Only the "student" and "parent" roles skip the home display toggle.
            if (role.value !in setOf("student", "parent")) {
                // Only an interfaceMode of exactly "web" counts as web. Any other stored value
                // starts the toggle on native.
                val webBackground = remember { mutableStateOf(prefs.interfaceMode == "web") }
                NativeSettingsItem(
                    "Affichage de l'accueil",
                    Icons.Outlined.Dashboard,
                    {
                        // The flip happens first, then prefs.interfaceMode is written from the new
                        // value as "web" or "native".
                        webBackground.value = !webBackground.value
                        prefs.interfaceMode = if (webBackground.value) "web" else "native"
                        status.value = if (webBackground.value) {
                            "L'accueil s'ouvrira dans le logiciel web intégré."
                        } else {
                            "L'accueil utilisera les écrans de l'application."
                        }
                    },
                    if (webBackground.value) {
                        "Logiciel web intégré · toucher pour les écrans de l'application"
                    } else {
                        "Écrans de l'application · toucher pour le logiciel web intégré"
                    },
                )
            }
            // The subtitle appears only when operations are pending. For example, 3 gives "3
            // opération(s) à synchroniser", and 0 gives no subtitle.
            NativeSettingsItem(
                title = "Paramètres de l'application",
                icon = Icons.Outlined.Settings,
                onClick = { section.value = "settings" },
                subtitle = if (pending.value > 0) "${pending.value} opération(s) à synchroniser" else null,
            )
            NativeSettingsItem(
                title = "Aide et support",
                icon = Icons.Outlined.HelpOutline,
                onClick = { section.value = "help" },
            )
            NativeSettingsItem(
                title = "À propos",
                icon = Icons.Outlined.Info,
                onClick = { section.value = "about" },
                subtitle = "Version $currentVersion",
            )
        }

        Spacer(Modifier.height(4.dp))
        NativeLogoutButton(onLogout)
    }
}

/**
 * Stacks the avatar, an optional progress ring and an edit button in one centered Box. With a 92dp
 * avatar, the ring is 46dp.
 */
@Composable
private fun ProfilePhoto(
    name: String,
    photo: String,
    uploading: Boolean,
    onEdit: () -> Unit,
    size: Dp,
) {
    Box(contentAlignment = Alignment.Center) {
        NativeAvatar(name = name, initials = name.initials(), photo = photo, size = size, ring = true)
        // The ring is drawn over the avatar only while the uploading flag passed in is true.
        if (uploading) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp, modifier = Modifier.size(size / 2))
        }
        // This is the only element wired to onEdit. It sits as a 32dp white circle in the avatar's
        // bottom-end corner.
        IconButton(
            onClick = onEdit,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(32.dp)
                .clip(CircleShape)
                .background(Color.White),
        ) {
            Icon(Icons.Outlined.PhotoCamera, null, tint = EduTheme.Blue, modifier = Modifier.size(18.dp))
        }
    }
}
