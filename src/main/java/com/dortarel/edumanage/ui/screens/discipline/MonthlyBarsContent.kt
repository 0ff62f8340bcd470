/*
 * Draws one rose bar per month of incident counts, in list order, each scaled against the busiest
 * month.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.DisciplineAdvancedStatsDto
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.MonthlyBarsContent(stats: DisciplineAdvancedStatsDto) {
    // The floor of 1 avoids a zero divisor when every month is 0; maxOf needs a non-empty list.
    // E.g. 3 against a max of 12 gives 0.25.
    val maxValue = stats.incidentsParMois.maxOf { it.nb }.coerceAtLeast(1)
    stats.incidentsParMois.forEach { month ->
        EduValueBar(
            label = month.mois,
            value = month.nb.toString(),
            ratio = month.nb.toFloat() / maxValue,
            color = EduColors.rose,
        )
    }
}
