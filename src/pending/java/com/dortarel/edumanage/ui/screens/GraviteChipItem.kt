/*
 * Renders the severity filter chip for GraviteLevels[index], coloured by its code; clicking sets
 * the shared filter to that code.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Incident
import com.dortarel.edumanage.ui.components.EduChip

@Composable
internal fun LazyItemScope.GraviteChipItem(index: Int, incidentsState: MutableState<List<Incident>>, graviteFilterState: MutableState<Int>) {
    val (code, label) = GraviteLevels[index]
    val count = (incidentsState).value.count { it.gravite == code }
    // A zero count is left off: 3 matches give "label (3)", while no matches give the bare label.
    val full = if (count != 0) "$label ($count)" else label
    EduChip((full), ((graviteFilterState).value) == code, { (graviteFilterState).value = code }, graviteColor(code))
}
