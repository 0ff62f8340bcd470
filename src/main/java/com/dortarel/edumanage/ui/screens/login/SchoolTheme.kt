/*
 * Three-color palette value; data class equality compares all three colors.
 */
package com.dortarel.edumanage.ui.screens.login

import androidx.compose.ui.graphics.Color

data class SchoolTheme(val primary: Color, val accent: Color, val deep: Color)
