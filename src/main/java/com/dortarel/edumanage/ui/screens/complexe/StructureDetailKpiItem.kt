/*
 * Builds four KPI tiles from a structure detail response: pupils, classes, USD balance and
 * sections. It passes them to the shared grid in that order. The three counts become text through
 * plain string templates. The balance is formatted with formatUsd and coloured by its sign, so the
 * same value drives both the text and the colour.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.School
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeStructureDetailResponse
import com.dortarel.edumanage.ui.components.EduKpiGrid
import com.dortarel.edumanage.ui.components.EduKpiItem
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun LazyItemScope.StructureDetailKpiItem(response: ComplexeStructureDetailResponse) {
        // The order of listOf is the order the grid receives. The balance colour test is strictly
        // below zero, so -5 shows red while 0 and any positive balance show green.
        EduKpiGrid(
            items = listOf(
                EduKpiItem(
                    label = "Élèves",
                    value = "${response.structure.eleves}",
                    icon = Icons.Filled.School,
                    color = EduColors.primary
                ),
                EduKpiItem(
                    label = "Classes",
                    value = "${response.structure.classes}",
                    icon = Icons.Filled.MeetingRoom,
                    color = EduColors.cyan
                ),
                EduKpiItem(
                    label = "Solde $",
                    value = response.structure.soldeUsd.formatUsd(),
                    icon = Icons.Filled.AccountBalanceWallet,
                    color = if (response.structure.soldeUsd < 0) EduColors.red else EduColors.green
                ),
                EduKpiItem(
                    label = "Sections",
                    value = "${response.structure.sections}",
                    icon = Icons.Filled.Layers,
                    color = EduColors.purple
                )
            )
        )
}
