/*
 * Draws one bar per status, largest count first, with label and color both derived from the status
 * through presenceLabel and presenceColor.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.DisciplineAdvancedStatsDto
import com.dortarel.edumanage.ui.components.EduValueBar

@Composable
internal fun ColumnScope.StatusBarsContent(stats: DisciplineAdvancedStatsDto) {
    // All bars share one scale set by the largest count, floored at 1 so all-zero counts give
    // ratio 0; maxOf needs a non-empty list.
    val maxValue = stats.repartitionStatuts.maxOf { it.nb }.coerceAtLeast(1)
    stats.repartitionStatuts.sortedByDescending { it.nb }.forEach { status ->
        EduValueBar(
            label = presenceLabel(status.statut),
            value = status.nb.toString(),
            ratio = status.nb.toFloat() / maxValue,
            color = presenceColor(status.statut),
        )
    }
}
