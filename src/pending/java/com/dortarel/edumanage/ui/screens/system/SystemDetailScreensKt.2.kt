package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemMessagingResponse
import org.koin.compose.getKoin

/** Messagerie : statut, quotas emails / SMS (∞ si quota ≤ 0), historique et message d'info. */
@Composable
fun SystemMessagingScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so recompositions reuse one client rather than fetching it again.
    val api = remember { koin.get<EduApiClient>() }
    var data by remember { mutableStateOf<SystemMessagingResponse?>(null) }
    // Only a successful load sets data. A failed load leaves it null, so isEmpty stays true.
    SystemScreenLoader(title = "Messagerie", onBack = onBack, load = { api.systemMessaging().onSuccess { data = it } }, icon = Icons.Outlined.Shield, isEmpty = { data == null }) {
        // Null until the first successful load. The content lambda then draws nothing.
        val messaging = data ?: return@SystemScreenLoader
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SystemInfoCard("Statut", messaging.status)
            // A quota of zero or below counts as unlimited. For example, 12 sent with quota 0
            // shows "12 / ∞", and with quota 500 shows "12 / 500".
            SystemInfoCard("Emails", "${messaging.emailSent} / ${messaging.emailQuota.takeIf { it > 0 } ?: "∞"}")
            SystemInfoCard("SMS", "${messaging.smsSent} / ${messaging.smsQuota.takeIf { it > 0 } ?: "∞"}")
            SystemInfoCard("Historique mails", "${messaging.mailLogs} entrée(s)")
            if (messaging.message.isNotBlank()) SystemInfoCard("Info", messaging.message)
        }
    }
}
