/*
 * Lays out label/value pairs as two-column rows inside the enclosing Column, one row per pair in
 * list order. An empty list adds nothing.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.StaffProfileSheetInfoContent(infos: List<Pair<String, String>>) {
    for (pair in infos) {
        // Top alignment keeps the label level with the first line when a long value wraps.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Weights 0.4 and 0.6 split the width left after the 8 dp gap. On a 308 dp row, the
            // label gets 120 dp and the value gets 180 dp.
            Text(
                modifier = Modifier.weight(0.4f),
                text = pair.first,
                color = EduColors.textMuted,
                fontSize = 12.sp
            )
            Text(
                modifier = Modifier.weight(0.6f),
                text = pair.second,
                color = EduColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
