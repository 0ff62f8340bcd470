/*
 * Shows one presence line's status as a pill, deriving both its label and its colour from the
 * line's statut through presenceLabel and presenceColor.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.StaffPresenceLine

/** Status pill for one presence line. */
internal class StaffPresenceStatusPill(private val line: StaffPresenceLine) {
    @Composable
    operator fun invoke() {
        StatusPill(
            label = line.statut.presenceLabel(),
            color = line.statut.presenceColor(),
        )
    }
}
