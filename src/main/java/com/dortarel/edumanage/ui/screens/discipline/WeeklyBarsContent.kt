/*
 * Shows the most recent weekly attendance as teal bars, each with presents over total as text and
 * the absentsNj and retards counts as a subtitle.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.DisciplineAdvancedStatsDto
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.WeeklyBarsContent(stats: DisciplineAdvancedStatsDto) {
    // Not used for the ratio: each week is scaled by its own total.
    val maxValue = stats.evolutionHebdo.maxOf { it.total }.coerceAtLeast(1)
    // With fewer than eight weeks, all are shown. The label keeps the last two characters of
    // semaine, and a zero total gives ratio 0; e.g. 27/30 gives 0.9.
    stats.evolutionHebdo.takeLast(8).forEach { week ->
        EduValueBar(
            label = "Sem. ${week.semaine.takeLast(2)}",
            value = "${week.presents}/${week.total}",
            ratio = if (week.total > 0) week.presents.toFloat() / week.total else 0f,
            color = EduColors.teal,
            subtitle = "${week.absentsNj} abs · ${week.retards} ret",
        )
    }
}
