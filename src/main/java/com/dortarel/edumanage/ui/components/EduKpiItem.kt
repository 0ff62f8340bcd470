package com.dortarel.edumanage.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One KPI tile: label, value, icon and accent colour.
 */
data class EduKpiItem(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val color: Color,
)
