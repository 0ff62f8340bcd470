/*
 * Builds the app-level rows of the profile menu. Each row's click stores a key such as "settings",
 * "help" or "about" in section. The settings row also reads pending to show how many operations
 * are awaiting sync.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.native_.NativeSettingsItem

@Composable
internal fun ColumnScope.ProfileScreen16_4(
    section: MutableState<String>,
    currentVersion: String,
    pending: MutableState<Long>
) {
    NativeSettingsItem(
        "Paramètres de l'application",
        Icons.Outlined.Settings,
        subtitle = if (pendingCount(pending) > 0) "${pendingCount(pending)} opération(s) à synchroniser" else null,
        onClick = { setSection(section, "settings") }
    )
    NativeSettingsItem("Aide et support", Icons.Outlined.HelpOutline, onClick = { setSection(section, "help") })
    NativeSettingsItem("À propos", Icons.Outlined.Info, subtitle = "Version $currentVersion", onClick = { setSection(section, "about") })
}
