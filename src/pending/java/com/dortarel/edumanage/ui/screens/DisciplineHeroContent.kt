/*
 * Reads the shared incident list and hands its current value to DisciplineHero, so this call
 * recomposes when the list changes.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.Incident

@Composable
internal fun DisciplineHeroContent(incidentsState: MutableState<List<Incident>>) {
    DisciplineHero(incidentsState.value)
}
