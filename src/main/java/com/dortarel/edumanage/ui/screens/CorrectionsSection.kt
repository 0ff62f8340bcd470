/*
 * Renders a profile's correction requests as rows showing the proposed change and a status badge,
 * at most eight of them. Each request's status string picks a French label and a palette color,
 * and any status other than approved, rejected or replaced shows as pending in orange. The badge's
 * background and text colors both come from that one color, through the palette's soft and ink
 * functions.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.ProfileMeResponse
import com.dortarel.edumanage.ui.native_.NativePalette

private class CorrectionsSection(private val profile: ProfileMeResponse) {
    /**
     * Declared on ColumnScope, so it has to be called inside a Column, and each request adds one
     * Row to that column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Only the first eight corrections are shown, and an empty list draws nothing.
        profile.corrections.take(8).forEach { request ->
            val (statusLabel, statusColor) = when (request.status) {
                "approved" -> "Validée" to NativePalette.green
                "rejected" -> "Refusée" to NativePalette.pink
                "replaced" -> "Remplacée" to NativePalette.muted
                else -> "En attente" to NativePalette.orange
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the text column all the width the badge leaves, which keeps the
                // badge at the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text("${request.label} → ${request.newValue}", color = NativePalette.text, fontSize = 13.sp)
                    // A note that is empty or only whitespace adds no second line.
                    if (request.note.isNotBlank()) {
                        Text(request.note, color = NativePalette.muted, fontSize = 11.sp)
                    }
                }
                // Status badge
                Text(
                    statusLabel,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(NativePalette.soft(statusColor))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = NativePalette.ink(statusColor),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
