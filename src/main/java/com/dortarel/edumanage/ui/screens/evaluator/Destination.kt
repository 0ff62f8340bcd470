/*
 * Pairs an optional AdminNav target with a title, text, icon and colour, plus a badge that
 * defaults to 0 and an optional action.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Destination(
    val nav: AdminNav?,
    val title: String,
    val text: String,
    val icon: ImageVector,
    val color: Color,
    val badge: Int = 0,
    val action: (() -> Unit)? = null,
)
