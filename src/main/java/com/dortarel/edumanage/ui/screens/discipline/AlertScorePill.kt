/*
 * Shows a discipline alert's score as a status pill such as "7/20", red below 10 and amber
 * otherwise; toInt truncates, so 9.8 reads "9/20".
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.DisciplineAlertDto
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun AlertScorePill(a: DisciplineAlertDto) {
    EduStatusPill(
        "${a.score.toInt()}/20",
        if (a.score < 10f) EduColors.red else EduColors.amber,
    )
}
