/*
 * Lists up to eight discipline alerts as rows, each showing the student name (or the matricule
 * when the name is blank), class, fault count and mention, with the alert's score pill at the end.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.DisciplineAlertDto
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.AlertsPanel(alertes: MutableState<List<DisciplineAlertDto>>) {
    // The accent uses the same below-10 threshold as AlertScorePill, so a row's edge colour and
    // its pill always agree.
    alertes.value.take(8).forEach { a ->
        EduListRow(
            title = a.nomEleve.ifBlank { a.matricule },
            subtitle = "${a.classe} · ${a.nbFautes} faute(s) · ${a.mention}",
            initials = a.nomEleve.take(2),
            accent = if (a.score < 10f) EduColors.red else EduColors.amber,
            trailing = { AlertScorePill(a) },
        )
    }
}
