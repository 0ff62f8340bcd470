/*
 * Holds a label and a text value, with icon defaulting to Icons.Rounded.Groups and color to
 * NativePalette.blue.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class NativeMetric(
    val label: String,
    val value: String,
    val icon: ImageVector = Icons.Rounded.Groups,
    val color: Color = NativePalette.blue
)
