/*
 * Supplies an add icon labelled "Nouvelle école", tinted with the primary theme color, as a stored
 * composable lambda.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.ui.theme.EduColors

internal val NouvelleEcoleAddIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, "Nouvelle école", tint = EduColors.Primary)
}
