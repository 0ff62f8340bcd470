/*
 * Renders the chip that clears the severity filter, showing the total incident count, for example
 * "Tous (12)" for 12 incidents.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Incident
import com.dortarel.edumanage.ui.components.EduChip

@Composable
internal fun LazyItemScope.AllGravitesChip(incidentsState: MutableState<List<Incident>>, graviteFilterState: MutableState<Int>) {
    val label = "Tous (${(incidentsState).value.size})"
    EduChip(
        (label),
        ((graviteFilterState).value) == 0,
        {
            (graviteFilterState).value = 0
        },
    )
}
