package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Colour + icon + label used to display a notification. */
internal data class NotificationStyle(val label: String, val color: Color, val icon: ImageVector)
