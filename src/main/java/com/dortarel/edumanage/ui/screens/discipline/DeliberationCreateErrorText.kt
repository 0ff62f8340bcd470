package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors

// Error text shown inside the card of the deliberation creation screen.
@Composable
fun ColumnScope.DeliberationCreateErrorText(text: String) {
    // Fixed 13 sp in theme red; no line limit is set, so long messages wrap.
    Text(
        text = text, color = EduColors.Red, fontSize = 13.sp
    )
}
