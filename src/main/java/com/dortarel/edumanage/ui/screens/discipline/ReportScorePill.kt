/*
 * Shows a student's report summary as a primary-coloured pill, using the mention when present.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.DisciplineReportStudentDto
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ReportScorePill(s: DisciplineReportStudentDto) {
    // With a blank mention the conduct score is truncated, so 14.7 shows as "14".
    EduStatusPill(
        if (s.mention.isNotBlank()) s.mention else s.scoreConduite.toInt().toString(),
        EduColors.primary,
    )
}
