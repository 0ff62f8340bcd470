/*
 * Pairs a text label with a vector icon and a color per tile.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class PortalTile(
    val label: String,
    val icon: ImageVector,
    val color: Color,
)
