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

private class StructureDetailKpiItem(
    private val response: ComplexeStructureDetailResponse
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Tiles appear in list order: pupils, classes, balance, sections. Counts are shown as
        // plain integers with no formatting.
        EduKpiGrid(
            items = listOf(
                EduKpiItem(
                    label = "Élèves",
                    valeur = "${response.structure.eleves}",
                    icon = Icons.Filled.School,
                    accent = EduColors.primary
                ),
                EduKpiItem(
                    label = "Classes",
                    valeur = "${response.structure.classes}",
                    icon = Icons.Filled.MeetingRoom,
                    accent = EduColors.cyan
                ),
                EduKpiItem(
                    label = "Solde $",
                    valeur = formatUsd(response.structure.soldeUsd),
                    icon = Icons.Filled.AccountBalanceWallet,
                    accent = if (response.structure.soldeUsd < 0) EduColors.red else EduColors.green
                ),
                EduKpiItem(
                    label = "Sections",
                    valeur = "${response.structure.sections}",
                    icon = Icons.Filled.Layers,
                    accent = EduColors.purple
                )
            )
        )
    }
}
