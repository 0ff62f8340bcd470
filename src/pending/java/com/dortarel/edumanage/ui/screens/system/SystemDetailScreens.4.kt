package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemAuditLogDto
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.theme.EduPalette
import org.koin.compose.getKoin

@Composable
fun SystemAuditScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so the client is fetched from Koin once per composition, not on every
    // recomposition.
    val api = remember { koin.get<EduApiClient>() }
    // Only a successful load replaces this list, so a failed search keeps the previous results. It
    // starts empty, so isEmpty is true until the first success.
    val logs = remember { mutableStateOf<List<SystemAuditLogDto>>(emptyList()) }
    val query = remember { mutableStateOf("") }

    // The loader reloads whenever the query changes.
    SystemScreenLoader(
        "Audit Trail",
        onBack = onBack,
        reloadKey = query.value,
        load = { api.systemAudit(query.value).onSuccess { logs.value = it.logs } },
        icon = Icons.Outlined.Shield,
        isEmpty = { logs.value.isEmpty() },
    ) {
        Column {
            EduSearchField(query.value, { query.value = it }, placeholder = "Filtrer les journaux…")
            logs.value.forEach { l ->
                EduCard(padding = PaddingValues(12.dp)) {
                    Text(l.title, fontWeight = FontWeight.Bold)
                    // Rows without detail show only title and timestamp.
                    l.detail?.let { Text(it, color = EduPalette.SecondaryText) }
                    // Keeps at most the first 16 characters of the timestamp, and a missing
                    // timestamp shows as an empty line.
                    Text(
                        l.created_at?.take(16).orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = EduPalette.SecondaryText,
                    )
                }
            }
        }
    }
}
