/*
 * Renders one at-risk class as a risk bar labelled "classe · section", passing its moyenne and
 * pupil count against a fixed maximum of 100.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeClasseRisqueDto
import com.dortarel.edumanage.ui.components.EduRiskBar

@Composable
internal fun ColumnScope.ComplexeRiskBarContent(c: ComplexeClasseRisqueDto) {
    EduRiskBar(
        label = "${c.classe} · ${c.section}",
        value = c.moyenne,
        eleves = c.eleves,
        max = 100.0,
    )
}
