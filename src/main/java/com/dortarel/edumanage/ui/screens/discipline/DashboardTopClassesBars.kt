/*
 * Draws one risk bar per top class, showing its fault count against its student count.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.DisciplineTopClassDto
import com.dortarel.edumanage.ui.components.EduRiskBar

@Composable
internal fun ColumnScope.DashboardTopClassesBars(
    topClasses: MutableState<List<DisciplineTopClassDto>>,
    maxFautes: Int,
) {
    // Every bar gets the same maxFautes, so the bars share one scale across the list.
    topClasses.value.forEach { tc ->
        EduRiskBar(
            tc.classe,
            tc.nbFautes,
            tc.nbEleves,
            max = maxFautes,
        )
    }
}
