/*
 * A tappable action with a title, an icon, a tint that defaults to palette blue, and a click
 * callback.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class NativeAction(
    val title: String,
    val icon: ImageVector,
    val color: Color = NativePalette.blue,
    val onClick: () -> Unit,
)
