/*
 * Describes a lesson entry, with color defaulting to NativePalette.blue and onClick to a no-op.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color

data class NativeLesson(
    val title: String,
    val time: String,
    val detail: String,
    val color: Color = NativePalette.blue,
    val onClick: () -> Unit = {}
)
