/*
 * Shows a sanction's execution status as a coloured pill.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.DisciplineSanctionDto
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

/** Ligne de sanction : pill statut. */
@Composable
internal fun SanctionRowStatus(s: DisciplineSanctionDto) {
    // Only executee equal to 1 counts as executed; any other value, such as 0 or 2, shows the
    // amber pending pill.
    EduStatusPill(
        text = if (s.executee == 1) "Exécutée" else "En attente",
        color = if (s.executee == 1) EduColors.green else EduColors.amber,
    )
}
