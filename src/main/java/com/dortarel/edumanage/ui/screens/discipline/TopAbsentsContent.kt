/*
 * Lists students by absence count in the order received, each bar red and scaled against the
 * highest count.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.DisciplineAdvancedStatsDto
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.TopAbsentsContent(stats: DisciplineAdvancedStatsDto) {
    // The floor of 1 avoids a zero divisor, and maxOf needs a non-empty list; e.g. 4 absences
    // against a max of 8 give ratio 0.5.
    val maxValue = stats.topAbsents.maxOf { it.nbAbsences }.coerceAtLeast(1)
    // A blank name falls back to the matricule, so the bar still gets a label.
    stats.topAbsents.forEach { student ->
        EduValueBar(
            label = student.nomEleve.ifBlank { student.matricule },
            value = student.nbAbsences.toString(),
            ratio = student.nbAbsences.toFloat() / maxValue,
            color = EduColors.red,
        )
    }
}
