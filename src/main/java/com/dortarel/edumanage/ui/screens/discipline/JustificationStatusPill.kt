/*
 * Shows a justification's status as a pill, with the label and colour both derived from the raw
 * statut by justifLabel and justifColor.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.DisciplineJustificationDto
import com.dortarel.edumanage.ui.components.EduStatusPill

@Composable
internal fun JustificationStatusPill(j: DisciplineJustificationDto) {
    EduStatusPill(
        justifLabel(j.statut),
        justifColor(j.statut),
    )
}
