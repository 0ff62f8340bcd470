/*
 * Renders one team as a rounded surface card inside a lazy list. The card shows a bar chart of
 * daily activity, where each day's value is its entries plus its corrections, followed by a muted
 * line with the review counts.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EvaluatorTeam
import com.dortarel.edumanage.ui.native_.NativePalette

@Composable
internal fun LazyItemScope.TeamDetailsItem(team: EvaluatorTeam) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(NativePalette.surface).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each label keeps only the last five characters of the day string and turns dashes into
        // slashes, so a string ending in "ab-cd" gives "ab/cd". Bars follow the order of
        // team.days.
        ActivityBars(
            team.days.map { it.day.takeLast(5).replace('-', '/') to (it.entries + it.corrections) },
            NativePalette.blue,
        )
        // The counts appear in a fixed order under the chart: open, submitted, then closed.
        Text(
            "Vérifications : ${team.reviews.open} à faire · ${team.reviews.submitted} terminées · ${team.reviews.closed} validées",
            color = NativePalette.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
