/*
 * Renders up to twelve per-class attendance bars, best attendance first. Each bar shows the share
 * of present records over that class's total.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.DisciplineAdvancedStatsDto
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.ClassPresenceContent(stats: DisciplineAdvancedStatsDto) {
    // Sorting uses the same ratio as the bars, with zero-total classes counted as 0 so they sink
    // to the end; e.g. 18 present of 20 gives 0.9.
    stats.presencesParClasse.sortedByDescending { if (it.total > 0) it.presents.toFloat() / it.total else 0f }.take(12).forEach { classStats ->
        val ratio = if (classStats.total > 0) classStats.presents.toFloat() / classStats.total else 0f
        // Ratios of 0.8 or more are green and the rest amber; the percentage text is truncated, so
        // 0.799 shows 79%.
        EduValueBar(
            label = classStats.classe,
            value = "${(ratio * 100).toInt()}%",
            ratio = ratio,
            color = if (ratio >= 0.8f) EduColors.green else EduColors.amber,
        )
    }
}
