/*
 * Renders one evaluator journal row from the EvaEvent at index. An event counts as unread when it
 * is an alert not yet acknowledged, and that one flag sets the row's pink background, border and
 * dot colour. Under the label, the row shows the detail text when it has content, then a muted
 * line joining who, team name and date.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EvaEvent
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.homeReveal
import com.dortarel.edumanage.ui.screens.frDate

@Composable
fun EvaluatorJournalItem(items: List<EvaEvent>, scope: LazyItemScope, index: Int) {
    // index must lie within items, or the lookup throws.
    val ev = items[index]
    val unread = ev.alert && !ev.acknowledged
    // The reveal argument wraps every 14 rows, so index 15 passes 1, and rows 0 and 14 get the
    // same value.
    Row(
        Modifier
            .homeReveal(index % 14)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (unread) NativePalette.soft(NativePalette.pink) else NativePalette.surface)
            .border(1.dp, if (unread) NativePalette.pink.copy(alpha = 0.35f) else NativePalette.line, RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .padding(top = 4.dp)
                .size(10.dp)
                .clip(CircleShape)
                .background(
                    when {
                        unread -> NativePalette.pink
                        ev.alert -> NativePalette.orange
                        else -> NativePalette.blue
                    },
                ),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(ev.label, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A blank detail or a lone dash placeholder is left out rather than shown as an empty
            // line.
            if (ev.detail.isNotBlank() && ev.detail != "—") {
                Text(ev.detail, color = NativePalette.muted, fontSize = 12.sp)
            }
            // listOfNotNull drops null parts, so a missing who or teamName leaves no stray
            // separator.
            Text(
                listOfNotNull(ev.who, ev.teamName, frDate(ev.at)).joinToString(" · "),
                color = NativePalette.muted,
                fontSize = 11.sp,
            )
        }
    }
}
