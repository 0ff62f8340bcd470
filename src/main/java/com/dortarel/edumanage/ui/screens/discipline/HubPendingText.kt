/*
 * Shows an amber line with the number of incidents awaiting validation.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.DisciplineOverviewResponse
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.HubPendingText(ov: DisciplineOverviewResponse) {
    // The count comes from the hub overview's counts block, so it changes only when a new overview
    // response is passed in.
    Text(
        "⏳ ${ov.counts.incidentsEnAttente} incident(s) en attente de validation",
        fontSize = 13.sp,
        color = EduColors.amber,
    )
}
