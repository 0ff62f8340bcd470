/*
 * Builds a four-tile KPI grid from the dashboard totals: class count, teacher count, balance in
 * dollars and pupil count, each with its own icon and colour. The counts go through plain string
 * templates, and only the balance goes through formatUsd.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.School
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.ComplexeDashboardResponse
import com.dortarel.edumanage.ui.components.EduKpiGrid
import com.dortarel.edumanage.ui.components.EduKpiItem
import com.dortarel.edumanage.ui.theme.EduColors
import kotlin.collections.listOf

@Composable
internal fun ComplexeKpiGridContent(d: ComplexeDashboardResponse) {
    EduKpiGrid(
        items = listOf(
            EduKpiItem(
                label = "Classes",
                value = "${d.totaux.classes}",
                icon = Icons.Filled.MeetingRoom,
                color = EduColors.Cyan,
            ),
            EduKpiItem(
                label = "Enseignants",
                value = "${d.totaux.enseignants}",
                icon = Icons.Filled.Groups,
                color = EduColors.Purple,
            ),
            EduKpiItem(
                label = "Solde $",
                value = d.totaux.soldeUsd.formatUsd(),
                icon = Icons.Filled.AccountBalanceWallet,
                color = if (d.totaux.soldeUsd < 0) EduColors.Red else EduColors.Green,
            ),
            EduKpiItem(
                label = "Élèves",
                value = "${d.totaux.eleves}",
                icon = Icons.Filled.School,
                color = EduColors.Primary,
            ),
        ),
    )
}
