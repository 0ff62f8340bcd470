package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemCounts
import com.dortarel.edumanage.data.network.SystemOverviewResponse
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduModuleTile
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.screens.menuColor
import com.dortarel.edumanage.ui.screens.menuIcon
import org.koin.compose.getKoin

// Route écran par code module.
private val MODULE_ROUTE = mapOf(
    "users" to "Utilisateurs", "roles" to "Rôles", "audit" to "Audit",
    "installation" to "Installation", "bulletin_models" to "Modèles bulletins",
    "sessions" to "Sessions", "license" to "Licence", "storage" to "Stockage R2",
    "messaging" to "Messagerie système", "devices" to "Appareils & sessions",
    "connections" to "Connexions", "search" to "Recherche",
)

/**
 * Lists the system modules as tiles. Tapping one passes a route string to onOpenModule: the mapped
 * screen title, or the module label when the key is unmapped.
 */
@Composable
fun SystemHubScreen(
    onBack: () -> Unit,
    onOpenModule: (String) -> Unit,
) {
    val koin = getKoin()
    // Resolved once and kept across recompositions instead of querying Koin each time.
    val client = remember { koin.get<EduApiClient>() }
    var overview by remember { mutableStateOf<SystemOverviewResponse?>(null) }
    val v = overview
    // The load only writes overview on success, so a failed reload keeps the last data. Before any
    // success, a null overview counts as empty and the empty message is shown.
    SystemScreenLoader(
        title = "Système",
        subtitle = v?.counts?.let { "${it.users} utilisateur(s) · ${it.usersActive} actif(s)" },
        onBack = onBack,
        reloadKey = Unit,
        pullToRefresh = true,
        load = { client.systemOverview().onSuccess { overview = it } },
        emptyTitle = "Section indisponible",
        emptyMessage = "Déployez api/v1/system/ sur le serveur de l'école.",
        icon = Icons.Outlined.Shield,
        empty = { overview?.modules.isNullOrEmpty() },
    ) {
        // orEmpty keeps a null modules list from breaking the grid.
        val mods = overview?.modules.orEmpty()
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The counts card is left out when the server sends no counts; the module grid still
            // renders.
            overview?.counts?.let { c -> EduCard(padding = PaddingValues(16.dp)) { SystemHubCounts(c) } }
            EduSectionTitle("Administration", trailing = "${mods.size} modules")
            // Tiles go two per row, so five modules give rows of 2, 2 and 1.
            mods.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keys missing from MODULE_ROUTE are routed by their label, so an unknown
                    // module still navigates by its displayed name.
                    row.forEach { m ->
                        val route = MODULE_ROUTE[m.key] ?: m.label
                        EduModuleTile(
                            title = m.label,
                            icon = menuIcon(m.icon),
                            accent = menuColor("systeme"),
                            onClick = { onOpenModule(route) },
                            modifier = Modifier.weight(1f),
                            badge = m.badge,
                        )
                    }
                    // Keeps a lone tile at half width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * SpaceAround spreads the two stats evenly across the card width.
 */
@Composable private fun SystemHubCounts(c: SystemCounts) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
        HubStat("${c.users}", "Utilisateurs")
        HubStat("${c.usersActive}", "Actifs")
    }
}

@Composable private fun HubStat(value: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
