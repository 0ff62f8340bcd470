/*
 * Pairs a role key and label with its display icon and color.
 */
package com.dortarel.edumanage.ui.screens.login

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class AccessRole(val key: String, val label: String, val icon: ImageVector, val color: Color)
