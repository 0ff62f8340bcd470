/*
 * File-private grouping of NativeAction items under a title, subtitle and color.
 */
package com.dortarel.edumanage.ui.screens.offline

import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.ui.native_.NativeAction

private data class OfflineSection(
    val title: String,
    val subtitle: String,
    val color: Color,
    val actions: List<NativeAction>
)
