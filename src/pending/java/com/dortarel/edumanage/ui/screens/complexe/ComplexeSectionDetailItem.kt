package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.ComplexeSectionDetailResponse
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.theme.EduColors

private class ComplexeSectionDetailItem(
    private val response: ComplexeSectionDetailResponse,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Falls back to the primary colour when the section colour cannot be parsed
        val sectionColor = runCatching { parseHexColor(response.section.couleur) }
            .getOrDefault(EduColors.primary)
        FadeInUp(delayMs = 0) {
            // A blank structure name shows "Section". The value prefers the average, then the
            // success rate, then "—". Both figures get a percent sign. Kind "appreciations"
            // switches the subtitle to TB/B. The gradient runs from the section colour to a 75%
            // alpha copy, then to primary.
            EduGradientHero(
                title = response.section.structureNom.ifBlank { "Section" },
                value = response.section.moyenne?.let { "${formatUsd(it)}%" }
                    ?: response.section.tauxReussite?.let { "${formatUsd(it)}%" }
                    ?: "—",
                subtitle = if (response.section.kind == "appreciations") "TB/B" else "Moyenne / réussite",
                icon = Icons.Filled.Layers,
                gradient = listOf(sectionColor, sectionColor.copy(alpha = 0.75f), EduColors.primary),
                stats = listOf(
                    "Niveaux" to response.section.niveaux.toString(),
                    "Classes" to response.section.classes.toString(),
                    "Élèves" to response.section.eleves.toString(),
                ),
            )
        }
    }
}
