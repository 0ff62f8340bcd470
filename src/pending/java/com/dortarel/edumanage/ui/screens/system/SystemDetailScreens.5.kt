package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemCheckDto
import com.dortarel.edumanage.ui.components.EduCard
import org.koin.compose.getKoin

@Composable
fun SystemInstallationScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember resolves the client once for this screen instead of on every recomposition.
    val c = remember { koin.get<EduApiClient>() }
    var checks by remember { mutableStateOf<List<SystemCheckDto>>(emptyList()) }
    var summary by remember { mutableStateOf("") }
    // Only onSuccess writes state, so a failed load leaves checks empty and the subtitle blank.
    SystemScreenLoader(
        "Statut Installation",
        subtitle = summary,
        onBack = onBack,
        load = { c.systemInstallation().onSuccess { r -> checks = r.checks; summary = r.summary } },
        isEmpty = { checks.isEmpty() },
        icon = Icons.Outlined.Shield
    ) {
        EduCard(padding = PaddingValues(16.dp)) {
            SystemInstallationChecks(checks)
        }
    }
}

@Composable
fun SystemSessionsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val c = remember { koin.get<EduApiClient>() }
    // These dashes stay on screen when the request fails, since only onSuccess replaces them.
    var sessionLabel by remember { mutableStateOf("—") }
    var evalLabel by remember { mutableStateOf("—") }
    // isEmpty is always false here because both cards always have text to show, even if only the
    // dash placeholders.
    SystemScreenLoader(
        "Sessions",
        onBack = onBack,
        load = {
            c.systemSessions().onSuccess { r ->
                sessionLabel = r.sessionTimeoutLabel
                evalLabel = r.evalSessionTimeoutLabel
            }
        },
        isEmpty = { false },
        icon = Icons.Outlined.Shield
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SystemInfoCard("Expiration session web", sessionLabel)
            SystemInfoCard("Expiration session évaluations", evalLabel)
        }
    }
}
