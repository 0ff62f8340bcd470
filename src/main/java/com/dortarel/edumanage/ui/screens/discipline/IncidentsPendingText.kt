/*
 * Shows an amber line with the number of incidents awaiting this user's validation, taken from the
 * incidents response held in state.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.DisciplineIncidentsResponse
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun ColumnScope.IncidentsPendingText(resp: MutableState<DisciplineIncidentsResponse>) {
    // Reading resp.value during composition makes this text recompose whenever the state is given
    // a new response.
    Text(
        "⏳ ${resp.value.nbEnAttente} incident(s) en attente de votre validation",
        fontSize = 13.sp,
        color = EduColors.amber,
    )
}
