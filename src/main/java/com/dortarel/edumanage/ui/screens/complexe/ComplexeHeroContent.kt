/*
 * Renders the complexe dashboard's headline card: the global health score out of 100 with its
 * label, a navy-to-primary gradient of three colours, and three chips for schools, pupils and
 * sections.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.theme.EduColors
import kotlin.collections.listOf
import kotlin.to

@Composable
internal fun ComplexeHeroContent(d: ComplexeDashboardResponse) {
    EduGradientHero(
        title = "Santé du complexe",
        value = "${d.healthGlobal}/100",
        subtitle = d.healthLabel,
        icon = Icons.Filled.Layers,
        gradient = listOf(EduColors.NavyDeep, EduColors.Navy, EduColors.Primary),
        chips = listOf(
            "Écoles" to "${d.totaux.ecolesActives}/${d.totaux.ecoles}",
            "Élèves" to "${d.totaux.eleves}",
            "Sections" to "${d.totaux.sections}",
        ),
    )
}
