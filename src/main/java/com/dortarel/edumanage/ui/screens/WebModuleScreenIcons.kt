/*
 * Defines three composable lambdas, each drawing one Material icon with a fixed content
 * description and an EduColors tint, ready to pass into icon slots.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * A top-level val, so one lambda instance is created once and reused wherever it is passed.
 */
internal val webModuleReloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = "Recharger",
        tint = EduColors.textMuted
    )
}

/**
 * Only icon here tinted with the primary colour.
 */
internal val webModuleVersionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.PhoneAndroid,
        contentDescription = "Version application",
        tint = EduColors.primary
    )
}

internal val webModuleCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Fermer le module",
        tint = EduColors.textMuted
    )
}
