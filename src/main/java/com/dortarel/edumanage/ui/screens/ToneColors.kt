package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.graphics.Color

/** Rang toni: asosiy rang, fon va chegara chizig‘i. */
internal data class ToneColors(
    val tone: Color,
    val bg: Color,
    val line: Color,
)
