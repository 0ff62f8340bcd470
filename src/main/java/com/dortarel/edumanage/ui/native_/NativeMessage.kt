/*
 * Describes a message entry with its own color and icon, where unread defaults to false and
 * onClick to a no-op.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class NativeMessage(
    val title: String,
    val detail: String,
    val date: String,
    val color: Color,
    val icon: ImageVector,
    val unread: Boolean = false,
    val onClick: () -> Unit = {}
)
