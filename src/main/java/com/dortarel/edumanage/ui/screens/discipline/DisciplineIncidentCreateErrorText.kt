/*
 * Holds one error message and, when invoked as a composable inside a column, draws it as 13 sp
 * text in the theme's red, with no other layout.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.theme.EduColors

private class DisciplineIncidentCreateErrorText(
    private val text: String,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The given text is shown unchanged, in red.
        Text(
            text = text,
            color = EduColors.red,
            fontSize = 13.sp,
        )
    }
}
