/*
 * Holds one clickable tile's text, icon, colour, badge count and click handler.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tile(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val color: Color,
    val badge: Int,
    val onClick: () -> Unit,
)
