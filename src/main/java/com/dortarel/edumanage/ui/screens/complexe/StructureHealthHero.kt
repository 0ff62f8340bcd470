/*
 * Builds the school-health hero banner from a structure detail response: the health score and its
 * label on top, the section, class and pupil counts as meta pairs, under a school icon on a
 * navy-to-primary gradient.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun StructureHealthHero(response: ComplexeStructureDetailResponse) {
        // Health is printed as is with "/100" appended, so a health of 85 reads "85/100"; there is
        // no clamping or rounding here.
        val value = response.structure.health.toString() + "/100"
        val caption = response.structure.healthLabel
        val icon = Icons.Filled.School
        val gradient = listOf(EduColors.navyDeep, EduColors.navy, EduColors.primary)
        val rightIcon = icon
        // Counts are turned into text with toString, so a zero shows as "0".
        val meta = listOf(
            "Sections" to response.structure.sections.toString(),
            "Classes" to response.structure.classes.toString(),
            "Élèves" to response.structure.eleves.toString(),
        )
        EduGradientHero(
            eyebrow = "Santé de l'école",
            value = value,
            label = caption,
            icon = rightIcon,
            gradient = gradient,
            meta = meta,
        )
}
