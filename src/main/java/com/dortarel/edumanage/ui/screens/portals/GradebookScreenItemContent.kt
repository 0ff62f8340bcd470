/*
 * Picks the body of a gradebook tab from the animated tab index. Index 0 lists the items, 1 lists
 * the students, and any other index shows the progress view for target.key through api. The item
 * callbacks only write the shared scoring and editing states, which are read elsewhere.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.GbItem
import com.dortarel.edumanage.data.network.GbState
import com.dortarel.edumanage.data.network.GbTarget

class GradebookScreenItemContent(private val state: GbState, private val locked: Boolean, private val api: EduApiClient, private val target: GbTarget, private val busy: MutableState<Boolean>, private val scoring: MutableState<GbItem?>, private val editing: MutableState<GbItem?>) {
@Composable operator fun AnimatedContentScope.invoke(targetState: Int) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The else branch catches index 2 and any other value.
        when (targetState) {
            // Item changes are allowed only when locked is false. The add action writes a new
            // GbItem(0) into editing, so it goes through the same state as editing an existing
            // item.
            0 -> ItemsList(state, busy.value, !locked, { scoring.value = it }, { editing.value = it }, { editing.value = GbItem(0) })
            1 -> StudentsList(state)
            else -> GradebookProgressTab(api, target.key)
        }
    }
}
}
