/*
 * Draws the given text in the theme's red at 13 sp, and can be called only within a ColumnScope.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.ConvocationCreateRedText(text: String) {
    Text(text, color = EduColors.Red, fontSize = 13.sp)
}
