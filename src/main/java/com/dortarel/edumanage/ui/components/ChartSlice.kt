package com.dortarel.edumanage.ui.components

import androidx.compose.ui.graphics.Color

/**
 * A single labelled slice of a chart.
 */
data class ChartSlice(
    val label: String,
    val value: Double,
    val color: Color,
)
