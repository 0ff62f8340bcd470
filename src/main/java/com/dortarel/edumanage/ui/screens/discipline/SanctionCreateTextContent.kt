/*
 * Shows the given text as a single red Text at 13 sp inside the caller's column, with no layout of
 * its own.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.SanctionCreateTextContent(text: String) {
    Text(text = text, color = EduColors.red, fontSize = 13.sp)
}
