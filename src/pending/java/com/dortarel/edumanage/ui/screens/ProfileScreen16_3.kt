/*
 * Builds the account rows of the profile menu. Most rows only store a key in section through
 * setSection. For roles other than "student" and "parent", an extra row links a Google account.
 * That row sets status, requests a web ticket URL from api in scope, and then opens the URL with
 * uriHandler. Each step of that flow reports its outcome through the shared status holder.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Domain
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.ui.native_.NativeSettingsItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileScreen16_3(
    section: MutableState<String>,
    scope: CoroutineScope,
    api: EduApiClient,
    uriHandler: UriHandler,
    lockEnabled: MutableState<Boolean>,
    role: MutableState<String>,
    status: MutableState<String?>
) {
    NativeSettingsItem("Mes informations", Icons.Outlined.Badge, onClick = { setSection(section, "info") })
    NativeSettingsItem(
        "Sécurité du compte",
        Icons.Outlined.Lock,
        subtitle = if (isLockEnabled(lockEnabled)) "Verrouillage actif" else null,
        onClick = { setSection(section, "security") }
    )
    NativeSettingsItem("Établissements enregistrés", Icons.Outlined.Domain, onClick = { setSection(section, "schools") })

    // The link row is hidden only when roleOf(role) equals "student" or "parent" exactly, so any
    // other value, such as "teacher", shows it.
    if (!setOf("student", "parent").contains(roleOf(role))) {
        NativeSettingsItem(
            "Lier mon compte Google",
            Icons.Outlined.AccountCircle,
            subtitle = "Se connecter ensuite avec « Continuer avec Google »",
            onClick = {
                setStatus(status, "Ouverture de Google…")
                scope.launch {
                    // A failed ticket call, a null url or a blank url all become null here, so
                    // they share one error path.
                    val url = api.webTicket("auth/google_login.php?action=link").getOrNull()?.url?.takeIf { it.isNotBlank() }
                    if (url == null) setStatus(status, "Impossible d'ouvrir la liaison Google. Vérifiez votre connexion.")
                    else {
                        // runCatching keeps a failure to open the URI from ending the coroutine.
                        // The next status then depends on whether a browser opened.
                        runCatching { uriHandler.openUri(url) }
                            .onSuccess { setStatus(status, "Terminez la liaison dans le navigateur, puis revenez ici. Vous pourrez ensuite vous connecter avec Google.") }
                            .onFailure { setStatus(status, "Impossible d'ouvrir le navigateur pour la liaison Google.") }
                    }
                }
            }
        )
    }
}
