package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.graphics.vector.ImageVector

/** A navigation tab: title, icon, selection state and click action. */
data class NativeTab(
    val title: String,
    val icon: ImageVector,
    val selected: Boolean = false,
    val onClick: () -> Unit,
)
