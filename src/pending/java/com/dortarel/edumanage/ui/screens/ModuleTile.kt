/*
 * Describes one module tile: its label, icon, accent colour and the set of role strings it applies
 * to.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ModuleTile(
    val label: String,
    val icon: ImageVector,
    val roles: Set<String>,
    val color: Color,
)
