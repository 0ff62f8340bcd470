package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemConnectionDto
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduSearchField
import org.koin.compose.getKoin

// System connections screen: loads the connection history, offers a search field
// (user or IP) and lists each connection.
@Composable
fun SystemConnectionsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember resolves the client from Koin once, so recompositions reuse the same instance.
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    // Starts empty, so isEmpty reports true until a load succeeds.
    var items by remember { mutableStateOf<List<SystemConnectionDto>>(emptyList()) }
    var q by remember { mutableStateOf("") }
    // Only a successful call replaces items. After a failed search the previous list stays shown.
    // onLoad reads q when it runs, so it searches with the current text.
    SystemScreenLoader(
        "Historique connexions", onBack = onBack, query = q,
        onLoad = { client.systemConnections(q).onSuccess { items = it.connections } },
        icon = Icons.Outlined.Shield, isEmpty = { items.isEmpty() },
    ) {
        Column {
            EduSearchField(q, { q = it }, placeholder = "Utilisateur ou IP…")
            for (c in items) {
                // Subtitle joins the non-blank parts only
                EduListRow(c.username,
                    listOf(c.createdAt, c.ipAddress, c.status).filter { it.isNotBlank() }.joinToString(" · "),
                    initials = c.username.take(2), trailing = { Text(c.status) })
            }
        }
    }
}
