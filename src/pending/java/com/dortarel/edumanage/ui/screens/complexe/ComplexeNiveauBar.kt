package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.ComplexeNiveauDto
import com.dortarel.edumanage.data.network.ComplexeSectionDetailResponse
import com.dortarel.edumanage.ui.components.EduValueBar
import com.dortarel.edumanage.ui.theme.EduColors

private class ComplexeNiveauBar(
    private val niveau: ComplexeNiveauDto,
    private val response: ComplexeSectionDetailResponse,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // Progress is this level's share of the section's pupils, e.g. 30 of 120 gives 0.25. A
        // section with zero pupils gives 0 instead of dividing by zero.
        EduValueBar(
            label = niveau.libelle,
            value = "${niveau.eleves}",
            progress = if (response.section.eleves > 0) {
                niveau.eleves.toFloat() / response.section.eleves.toFloat()
            } else 0f,
            color = EduColors.primary,
            subtitle = "${niveau.classes} classe(s)",
        )
    }
}
