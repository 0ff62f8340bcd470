/*
 * Supplies a refresh icon, tinted with the primary theme color, as a stored composable lambda.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.ui.theme.EduColors

/**
 * "Actualiser" becomes the icon's content description, which screen readers announce.
 */
internal val ActualiserRefreshIconA: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, "Actualiser", tint = EduColors.Primary)
}
