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
import com.dortarel.edumanage.data.network.SystemStorageResponse
import org.koin.compose.getKoin

@Composable
fun SystemStorageScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    // Stays null until a load succeeds; a failed load keeps the previous value.
    var data by remember { mutableStateOf<SystemStorageResponse?>(null) }
    // Loader hands back the call result and stores the response on success
    val load = remember(client) { suspend { client.systemStorage().onSuccess { data = it } } }
    // The lambda is remembered once but reads the data state each time it is called, so the loader
    // always sees the current value.
    val isEmpty = remember { { data == null } }
    SystemScreenLoader(
        "Stockage R2",
        onBack = onBack,
        load = load,
        icon = Icons.Outlined.Shield,
        isEmpty = isEmpty,
    ) {
        data?.let { d ->
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SystemInfoCard("Fournisseur", d.provider)
                SystemInfoCard("Statut", d.status)
                SystemInfoCard("Utilisé", formatBytes(d.usedBytes))
                // A quota of zero or less shows a dash instead of a byte size.
                SystemInfoCard("Quota", if (d.quotaBytes > 0) formatBytes(d.quotaBytes) else "—")
                // Blank messages get no card.
                if (d.message.isNotBlank()) SystemInfoCard("Message", d.message)
            }
        }
    }
}
