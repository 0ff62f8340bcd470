/*
 * Builds the profile settings list. Local entries switch the shared section state to "info",
 * "security" or "schools". The identity entry passes a module name to onOpenModule. Google linking
 * runs linkGoogleAccount in the given scope and writes its progress into status. Which entries
 * appear depends on the current role.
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
internal fun ColumnScope.ProfileScreenSettings(
    section: MutableState<String?>,
    onOpenModule: (String) -> Unit,
    scope: CoroutineScope,
    api: EduApiClient,
    uriHandler: UriHandler,
    role: MutableState<String>,
    lockEnabled: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    val icon = Icons.Outlined.Badge
    val openInfo: () -> Unit = { section.value = "info" }
    NativeSettingsItem("Mes informations", icon, openInfo)
    val teacherRoles = setOf("teacher", "enseignant")
    // Role is lowercased before the match, so "Teacher" or "ENSEIGNANT" also shows the identity
    // entry.
    if (teacherRoles.contains(role.value.lowercase())) {
        val icon2 = Icons.Outlined.Badge
        val openIdentity: () -> Unit = { onOpenModule("Ma fiche d'identité") }
        NativeSettingsItem("Ma fiche d'identité", icon2, openIdentity, "Compléter ou demander une correction")
    }
    val icon3 = Icons.Outlined.Lock
    val openSecurity: () -> Unit = { section.value = "security" }
    // The badge text appears only while locking is enabled, and null means no badge.
    val badge = if (lockEnabled.value) "Verrouillage actif" else null
    NativeSettingsItem("Sécurité du compte", icon3, openSecurity, badge)
    val icon4 = Icons.Outlined.Domain
    val openSchools: () -> Unit = { section.value = "schools" }
    NativeSettingsItem("Établissements enregistrés", icon4, openSchools)
    // Role is lowercased before the match, so "Student" or "PARENT" also hides the Google link
    // entry.
    if (!setOf("student", "parent").contains(role.value.lowercase())) {
        val icon5 = Icons.Outlined.AccountCircle
        // The status is set at once, before the coroutine starts, so feedback shows immediately.
        // linkGoogleAccount later overwrites it with the result.
        val linkGoogle: () -> Unit = {
            status.value = "Ouverture de Google…"
            scope.launch {
                linkGoogleAccount(api, uriHandler, status)
            }
        }
        NativeSettingsItem("Lier mon compte Google", icon5, linkGoogle, "Se connecter ensuite avec « Continuer avec Google »")
    }
}
