/*
 * Shows a user's active flag as a status pill, with Actif in green for active users and Inactif in
 * the muted text colour otherwise.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun UserStatusPill(u: SystemUserDto) {
    EduStatusPill(
        text = if (u.active) "Actif" else "Inactif",
        tone = if (u.active) EduColors.green else EduColors.textMuted,
    )
}
