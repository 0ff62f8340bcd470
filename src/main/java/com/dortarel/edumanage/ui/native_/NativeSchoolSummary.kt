/*
 * Describes a school summary row; count is text, the accent defaults to Blue, and the click does
 * nothing.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color

data class NativeSchoolSummary(
    val name: String,
    val detail: String,
    val count: String,
    val color: Color = NativePalette.Blue,
    val onClick: () -> Unit = {},
)
