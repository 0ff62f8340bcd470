/*
 * Builds the summary banner of the trusted devices view from the response's stats block. The count
 * of active sessions is the main value, and the pending request count and the device ratio appear
 * as inline KPIs.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.TrustedDevicesResponse
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Bandeau de synthèse (EduGradientHero : icône, valeur, KPI en ligne).
 */
@Composable
private fun TrustedDevicesSummary(d: TrustedDevicesResponse) {
    EduGradientHero(
        title = "Sécurité des accès",
        value = d.stats.sessions.toString(),
        subtitle = "Sessions actives",
        icon = Icons.Outlined.DevicesOther,
        gradient = listOf(EduColors.navyDeep, EduColors.navy, EduColors.primary),
        kpis = listOf(
            "Demandes" to d.stats.requests.toString(),
            "Appareils" to "${d.stats.devicesActive}/${d.stats.devices}"
        )
    )
}
