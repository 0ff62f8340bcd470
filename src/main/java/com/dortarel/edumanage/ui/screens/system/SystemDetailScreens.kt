/*
 * Builds the Compose screens of the system administration area: a hub that lists modules from the
 * server overview, plus one screen per module (users, roles, audit, installation, sessions,
 * storage, connections, bulletin models, search, licence, messaging). Each screen gets an
 * EduApiClient from Koin and keeps its data in remembered state. It hands SystemScreenLoader a
 * load lambda that calls one client method and writes the response into that state on success,
 * plus an isEmpty check over the same state. Screens with a filter build reloadKey from the filter
 * state, so typing or picking a chip gives the loader a new key. Small helpers turn role, type and
 * severity codes into labels or colours, and byte counts into sized units.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SystemAuditLogDto
import com.dortarel.edumanage.data.network.SystemBulletinModelDto
import com.dortarel.edumanage.data.network.SystemCheckDto
import com.dortarel.edumanage.data.network.SystemConnectionDto
import com.dortarel.edumanage.data.network.SystemCounts
import com.dortarel.edumanage.data.network.SystemLicenseResponse
import com.dortarel.edumanage.data.network.SystemMessagingResponse
import com.dortarel.edumanage.data.network.SystemOverviewResponse
import com.dortarel.edumanage.data.network.SystemRoleDto
import com.dortarel.edumanage.data.network.SystemSearchResultDto
import com.dortarel.edumanage.data.network.SystemStorageResponse
import com.dortarel.edumanage.data.network.SystemUserDto
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduModuleTile
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.StaggeredColumn
import com.dortarel.edumanage.ui.screens.menuColor
import com.dortarel.edumanage.ui.screens.menuIcon
import com.dortarel.edumanage.ui.theme.Dimens
import com.dortarel.edumanage.ui.theme.EduColors
import com.dortarel.edumanage.ui.theme.EduPalette
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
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
 * Hub of the system area. After a successful overview call it shows the user counts and a
 * two-column grid of module tiles, and tapping a tile passes the mapped route string to
 * onOpenModule.
 */
@Composable
fun SystemHubScreen(
    onBack: () -> Unit,
    onOpenModule: (String) -> Unit,
) {
    val koin = getKoin()
    // remember keeps one client instance across recompositions instead of asking Koin again on
    // every pass; the other screens use the same pattern.
    val client = remember { koin.get<EduApiClient>() }
    var overview by remember { mutableStateOf<SystemOverviewResponse?>(null) }
    // Snapshot of overview used for the subtitle, which stays null until counts arrive; 40 users
    // with 35 active reads "40 utilisateur(s) · 35 actif(s)".
    val v = overview
    // reloadKey is the constant Unit, so nothing in this screen's state ever changes the key.
    SystemScreenLoader(
        title = "Système",
        subtitle = v?.counts?.let { "${it.users} utilisateur(s) · ${it.usersActive} actif(s)" },
        onBack = onBack,
        reloadKey = Unit,
        load = { client.systemOverview().onSuccess { overview = it } },
        emptyTitle = "Section indisponible",
        emptyMessage = "Déployez api/v1/system/ sur le serveur de l'école.",
        icon = Icons.Outlined.Shield,
        isEmpty = { overview?.modules.isNullOrEmpty() },
    ) {
        // modules may be null in the response; orEmpty lets the tile count and grid work on an
        // empty list.
        val mods = overview?.modules.orEmpty()
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The counts card is drawn only when the response carries counts.
            overview?.counts?.let { c -> EduCard(padding = PaddingValues(16.dp)) { SystemHubCounts(c) } }
            EduSectionTitle("Administration", trailing = "${mods.size} modules")
            // chunked(2) groups tiles in pairs. With 5 modules the rows hold 2, 2 and 1 tiles, and
            // the last row is padded by the Spacer below.
            mods.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Unknown keys fall back to the module label as route. Key "users" sends
                    // "Utilisateurs", while a key absent from MODULE_ROUTE sends m.label
                    // unchanged.
                    row.forEach { m ->
                        val route = MODULE_ROUTE[m.key] ?: m.label
                        // A badge of 0 or less is passed as null; a badge of 3 is passed as "3".
                        EduModuleTile(
                            title = m.label,
                            icon = menuIcon(m.icon),
                            accent = menuColor("systeme"),
                            onClick = { onOpenModule(route) },
                            modifier = Modifier.weight(1f),
                            badge = m.badge.takeIf { it > 0 }?.toString(),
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
 * Plain text body for the shared formError card on the users screen.
 */
@Composable private fun SystemUsersFeedback(message: String) {
    Text(message, color = EduColors.textPrimary, fontSize = 13.sp)
}

/**
 * Draws one status row per check, in list order; an empty list draws nothing.
 */
@Composable private fun SystemInstallationChecks(checks: List<SystemCheckDto>) {
    checks.forEach { SystemStatusRow(it.label, it.ok, it.detail) }
}

@Composable private fun SystemHubCounts(c: SystemCounts) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
        HubStat("${c.users}", "Utilisateurs")
        HubStat("${c.usersActive}", "Actifs")
    }
}

/**
 * Value in bold primary colour beside its smaller muted label, used twice by SystemHubCounts.
 */
@Composable private fun HubStat(value: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Users admin screen. The list, filters, create form fields and a refresh counter are held here
 * and passed down as MutableState holders, so child composables write them directly.
 */
@Composable
fun SystemUsersScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf<List<SystemUserDto>>(emptyList()) }
    val q = remember { mutableStateOf("") }
    val roleFilter = remember { mutableStateOf("all") }
    // Subtitle text, null until the first successful load.
    val counter = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    // These holders back the create form fields; fRole starts at "teacher".
    val fUser = remember { mutableStateOf("") }
    val fName = remember { mutableStateOf("") }
    val fRole = remember { mutableStateOf("teacher") }
    val fPass = remember { mutableStateOf("") }
    // Shared message slot. The create form and every user row receive it, and the screen shows it
    // in a card while it is non-null.
    val formError = remember { mutableStateOf<String?>(null) }
    // Refresh counter handed to the form and user rows. Because it is part of reloadKey, changing
    // it yields a new key without touching the filters.
    val tick = remember { mutableStateOf(0) }

    // The key joins search text, role filter and tick with "|", e.g. "dup|teacher|2"; a change to
    // any part gives a different key.
    SystemScreenLoader(
        title = "Utilisateurs",
        subtitle = counter.value,
        onBack = onBack,
        reloadKey = "${q.value}|${roleFilter.value}|${tick.value}",
        icon = Icons.Outlined.People,
        isEmpty = { users.value.isEmpty() },
        load = {
            api.systemUsers(search = q.value, role = roleFilter.value).onSuccess {
                users.value = it.users
                // Counts actives in the fresh list: 3 active out of 5 gives "3/5 actif(s)".
                counter.value = "${users.value.count { u -> u.active }}/${users.value.size} actif(s)"
            }
        },
    ) {
        // Recomputed on each composition from the current list, so the hero metrics follow every
        // reload.
        val actifs = users.value.count { it.active }
        Column(Modifier.fillMaxWidth()) {
            // The inactive metric is size minus actives, clamped at zero by coerceAtLeast.
            EduGradientHero(
                title = "Gestion des comptes",
                value = "${users.value.size}",
                label = "Utilisateurs chargés",
                icon = Icons.Outlined.People,
                colors = listOf(
                    EduColors.navyDeep,
                    EduColors.indigo,
                    EduColors.primary,
                ),
                metrics = listOf(
                    "Actifs" to "$actifs",
                    "Inactifs" to "${(users.value.size - actifs).coerceAtLeast(0)}",
                ),
            )
            // The feedback card appears above the controls only while formError holds a message.
            formError.value?.let { msg ->
                EduCard(Modifier.padding(bottom = 8.dp), padding = PaddingValues(10.dp)) { SystemUsersFeedback(msg) }
            }
            // The single chip toggles the create form; its label and selected state both follow
            // creating.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EduChip(
                    text = if (creating.value) "Fermer formulaire" else "Nouvel utilisateur",
                    selected = creating.value,
                    onClick = { creating.value = !creating.value },
                    color = EduColors.primary,
                )
            }
            LazyRow(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair holds the role value sent to systemUsers and its chip label; "all"
                // matches the initial filter.
                val roleChips = listOf(
                    "all" to "Tous",
                    "student" to "Élèves",
                    "teacher" to "Enseignants",
                    "parent" to "Parents",
                    "admin" to "Admins",
                )
                // Items are addressed by index. Each chip reads its own pair and writes roleFilter
                // on click.
                items(roleChips.size) { i ->
                    SystemUsersRoleChip(roleChips, roleFilter, i)
                }
            }
            // The form card exists only while creating is true; closing it keeps the field values,
            // since they live in the screen's holders.
            if (creating.value) {
                EduCard(Modifier.padding(vertical = 8.dp), padding = PaddingValues(12.dp)) {
                    // The form gets the scope, client, field holders, error slot, creating flag
                    // and tick, so it can run its own call and update them.
                    SystemUsersCreateForm(
                        scope, api, fUser, fName, fRole, fPass, formError, creating, tick,
                    )
                }
            }
            // Every keystroke writes q, which is part of reloadKey.
            EduSearchField(
                value = q.value,
                onValueChange = { q.value = it },
                placeholder = "Rechercher un utilisateur…",
            )
            // Each row gets the shared scope, client, error slot and tick, so actions inside a row
            // can report messages and bump the refresh counter.
            StaggeredColumn(users.value, staggerDelayMs = 30, maxAnimated = 10) { u ->
                SystemUserItem(u, scope, api, formError, tick)
            }
        }
    }
}

/**
 * Case-insensitive mapping of role codes to French labels. "ADMIN" gives "Administrateur", a blank
 * role gives "Rôle", and any other code such as "librarian" is returned unchanged.
 */
private fun roleLabel(role: String): String = when (role.lowercase()) {
    "admin" -> "Administrateur"
    "teacher" -> "Enseignant"
    "student" -> "Élève"
    "parent" -> "Parent"
    "secretary" -> "Secrétariat"
    else -> if (role.isBlank()) "Rôle" else role
}

/**
 * Colour per role, matched case-insensitively. Roles without an entry, including "secretary", use
 * slate.
 */
private fun roleAccent(role: String): Color = when (role.lowercase()) {
    "admin" -> EduColors.primary
    "teacher" -> EduColors.indigo
    "student" -> EduColors.teal
    "parent" -> EduColors.purple
    else -> EduColors.slate
}

// ═══════════════════════════════════════════════════════════════════
// RÔLES & PERMISSIONS
// ═══════════════════════════════════════════════════════════════════

@Composable
fun SystemRolesScreen(onBack: () -> Unit) {
    // Roles screen: one row per role with its user count. No reloadKey is passed here.
    val koin = getKoin()
    val data = remember { koin.get<EduApiClient>() }
    var rolesList by remember { mutableStateOf<List<SystemRoleDto>>(emptyList()) }
    SystemScreenLoader(
        title = "Rôles & Permissions",
        icon = Icons.Outlined.Shield,
        onBack = onBack,
        load = {
            data.systemRoles().onSuccess { rolesList = it.roles }
        },
        isEmpty = { rolesList.isEmpty() },
    ) {
        // The title shows the raw role code and the trailing text its label in the role colour.
        // Initials are the first two characters uppercased, so "teacher" gives "TE".
        rolesList.forEach { r ->
            EduListRow(
                title = r.role,
                subtitle = "${r.count} utilisateur(s)",
                initials = r.role.take(2).uppercase(),
            ) {
                Text(text = roleLabel(r.role), color = roleAccent(r.role))
            }
        }
    }
}

/**
 * Audit screen listing log entries, filtered on the server by the query text.
 */
@Composable
fun SystemAuditScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val logs = remember { mutableStateOf<List<SystemAuditLogDto>>(emptyList()) }
    // query is sent to systemAudit on every load, including the initial empty string.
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
                    Text(l.action, fontWeight = FontWeight.Bold)
                    // A blank description becomes null, so no Text is emitted for it.
                    l.description.ifBlank { null }?.let { Text(it, color = EduPalette.SecondaryText) }
                    // Keeps at most the first 16 characters of createdAt; shorter strings are
                    // displayed whole.
                    Text(
                        l.createdAt.take(16),
                        style = MaterialTheme.typography.bodySmall,
                        color = EduPalette.SecondaryText,
                    )
                }
            }
        }
    }
}

/**
 * Installation screen. One call fills both the check list and the summary shown as subtitle.
 */
@Composable
fun SystemInstallationScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val c = remember { koin.get<EduApiClient>() }
    var checks by remember { mutableStateOf<List<SystemCheckDto>>(emptyList()) }
    var summary by remember { mutableStateOf("") }
    // summary starts empty and is replaced only on success, in the same step as checks.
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

/**
 * Sessions screen showing two timeout labels as info cards.
 */
@Composable
fun SystemSessionsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val c = remember { koin.get<EduApiClient>() }
    // The "—" placeholders stay until a successful response replaces both labels.
    var sessionLabel by remember { mutableStateOf("—") }
    var evalLabel by remember { mutableStateOf("—") }
    // isEmpty always returns false, so this screen never reports an empty state from its own data.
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

/**
 * Storage screen showing provider, status, usage, quota and an optional message.
 */
@Composable
fun SystemStorageScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    var data by remember { mutableStateOf<SystemStorageResponse?>(null) }
    // Loader hands back the call result and stores the response on success
    val load = remember(client) { suspend { client.systemStorage().onSuccess { data = it } } }
    // remember keeps a single lambda instance. It reads data each time it runs, so it reflects
    // later writes.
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
                // formatBytes scales the raw count, e.g. 1536 bytes shows "1.5 Ko".
                SystemInfoCard("Utilisé", formatBytes(d.usedBytes))
                // A quota of 0 or less shows "—" instead of a size.
                SystemInfoCard("Quota", if (d.quotaBytes > 0) formatBytes(d.quotaBytes) else "—")
                // The message card is added only for a non-blank message.
                if (d.message.isNotBlank()) SystemInfoCard("Message", d.message)
            }
        }
    }
}

// System connections screen: loads the connection history, offers a search field
// (user or IP) and lists each connection.
@Composable
fun SystemConnectionsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    var items by remember { mutableStateOf<List<SystemConnectionDto>>(emptyList()) }
    // q is both the search text and the reloadKey, and it is passed to systemConnections on each
    // load.
    var q by remember { mutableStateOf("") }
    SystemScreenLoader(
        "Historique connexions", onBack = onBack, reloadKey = q,
        load = { client.systemConnections(q).onSuccess { items = it.connections } },
        icon = Icons.Outlined.Shield, isEmpty = { items.isEmpty() },
    ) {
        Column {
            EduSearchField(q, { q = it }, placeholder = "Utilisateur ou IP…")
            // Status appears twice, in the subtitle and as trailing text. With a blank IP the
            // subtitle is just createdAt and status joined by " · ".
            for (c in items) {
                // Subtitle joins the non-blank parts only
                EduListRow(c.username,
                    listOf(c.createdAt, c.ipAddress, c.status).filter { it.isNotBlank() }.joinToString(" · "),
                    initials = c.username.take(2), trailing = { Text(c.status) })
            }
        }
    }
}

@Composable
fun SystemBulletinModelsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    var models by remember { mutableStateOf<List<SystemBulletinModelDto>>(emptyList()) }
    // assignments stays 0 until a response arrives, so the subtitle first reads "0 classe(s)
    // assignée(s)".
    var assignments by remember { mutableStateOf(0) }

    // The load lambda copies models and assignments on success, then returns the call's own Result
    // r to the loader.
    SystemScreenLoader(
        title = "Modèles Bulletins",
        subtitle = "$assignments classe(s) assignée(s)",
        onBack = onBack,
        load = {
            val r = client.systemBulletinModels()
            r.onSuccess {
                models = it.models
                assignments = it.assignments
            }
            r
        },
        isEmpty = { models.isEmpty() },
        icon = Icons.Outlined.Shield,
    ) {
        // The title falls back to the model code when the name is blank. The content slot lists
        // structure, file and start cell.
        models.forEach { m ->
            EduListRow(
                title = m.name.ifBlank { m.code },
                subtitle = listOf(m.structure, m.file).filter { it.isNotBlank() }.joinToString(" · "),
                initials = m.code.take(2).uppercase(),
                content = {
                    ModelDetail(m.structure, m.file, m.startColumn, m.startRow)
                },
            )
        }
    }
}

/**
 * Skips blank fields. A model with only a file shows a single "Fichier" row, and one with nothing
 * shows an empty column.
 */
@Composable
private fun ModelDetail(structure: String, file: String, startColumn: String, startRow: String) {
    Column(Modifier.padding(horizontal = Dimens.md)) {
        if (structure.isNotBlank()) InfoRow("Structure", structure)
        if (file.isNotBlank()) InfoRow("Fichier", file)
        if (startColumn.isNotBlank()) InfoRow("Colonne départ", startColumn)
        if (startRow.isNotBlank()) InfoRow("Ligne départ", startRow)
    }
}

/** Single labelled line inside an expanded Listview row. */
@Composable
private fun InfoRow(label: String, value: String) {
    // The fixed 110 dp label width lines values up in one column; the value takes the remaining
    // width through weight(1f).
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = EduColors.TextMuted, modifier = Modifier.width(110.dp))
        Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}

@Composable
fun SystemSearchScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    var query by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("all") }
    var results by remember { mutableStateOf<List<SystemSearchResultDto>>(emptyList()) }
    // hasSearched tells whether the current results come from a real search; it selects the
    // subtitle and the empty-state texts.
    var hasSearched by remember { mutableStateOf(false) }
    // "  a " trims to "a" of length 1, so results clear and success returns without a call, while
    // "ab" calls systemSearch. map { } turns that call's Result into Result<Unit> to match the
    // early return.
    SystemScreenLoader(
        title = "Recherche",
        subtitle = if (hasSearched) "${results.size} résultat(s)" else "Élèves, enseignants, classes, cours",
        onBack = onBack,
        reloadKey = "$query|$type",
        // Searches only once the trimmed query has at least two characters
        load = {
            val q = query.trim()
            if (q.length < 2) { results = emptyList(); hasSearched = false; return@SystemScreenLoader Result.success(Unit) }
            client.systemSearch(q, type).onSuccess { res -> results = res.results; hasSearched = true }.map { }
        },
        emptyTitle = if (!hasSearched) "Saisissez une recherche" else "Aucun résultat",
        emptyMessage = if (!hasSearched) "Minimum 2 caractères." else "Aucune correspondance pour « $query ».",
        icon = Icons.Outlined.ManageSearch,
        isEmpty = { hasSearched && results.isEmpty() },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EduSearchField(query, onValueChange = { query = it }, placeholder = "Rechercher…")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Chip values are plural type codes sent as the search type; picking one changes
                // type and thus reloadKey.
                listOf("all" to "Tout", "students" to "Élèves", "teachers" to "Enseignants", "classes" to "Classes", "courses" to "Cours").forEach { (value, label) ->
                    EduChip(label = label, selected = type == value, onClick = { type = value })
                }
            }
            // typeLabel maps singular result types; any other value, plural ones included, is
            // shown as-is.
            results.forEach { r ->
                EduListRow(
                    title = r.label,
                    meta = "${typeLabel(r.type)} · ${r.ref}",
                    avatarInitials = r.label.take(2),
                )
            }
        }
    }
}

@Composable
fun SystemLicenseScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val client = remember { koin.get<EduApiClient>() }
    val store = remember { koin.get<ConfigStore>() }
    val licenseManager = remember { koin.get<LicenseManager>() }
    var licenseResponse by remember { mutableStateOf<SystemLicenseResponse?>(null) }
    // The local config is read once when first composed; the loader's reloads do not read it
    // again.
    val localConfig: SchoolConfig? = remember { store.load() }
    // Empty only when neither server nor local data exists, so a failed call still shows the local
    // config.
    SystemScreenLoader(
        title = "Licence",
        onBack = onBack,
        icon = Icons.Outlined.Shield,
        isEmpty = {
            licenseResponse == null && localConfig == null },
        load = {
            client.systemLicense().onSuccess { licenseResponse = it } },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            localConfig?.let { cfg ->
                SystemInfoCard("Établissement", cfg.ecoleNom)
                // Local config values win; the server response fills in blanks
                SystemInfoCard("Statut licence", localConfig.licenseStatus.ifBlank { licenseResponse?.status.orEmpty() })
                // If the local expiry is blank and the server sends expiresAt, the server value
                // shows; if both are blank the card gets an empty string.
                SystemInfoCard("Expiration", localConfig.licenseExpiresAt.ifBlank { licenseResponse?.expiresAt.orEmpty() })
                SystemInfoCard("Type", localConfig.licenseType.ifBlank { licenseResponse?.type.orEmpty() })
            }
            // The masked key and the server URL each get a card only when non-blank.
            licenseResponse?.let { lr ->
                if (!lr.licenseKeyMasked.isNullOrBlank()) {
                    SystemInfoCard("Clé", lr.licenseKeyMasked)
                }
                if (!lr.serverUrl.isNullOrBlank()) {
                    SystemInfoCard("Serveur SLC", lr.serverUrl)
                }
            }
            // Always shown, taken from LicenseManager rather than from the server response.
            SystemInfoCard("Hub licence", licenseManager.serverBaseUrl)
        }
    }
}

/**
 * Returns the held value; reading it inside composition subscribes that composition to its
 * changes.
 */
private fun readSessionText(state: MutableState<String>): String = state.value

private fun readSessionFilter(state: MutableState<String>): String = state.value

/** Messagerie : statut, quotas emails / SMS (∞ si quota ≤ 0), historique et message d'info. */
@Composable
fun SystemMessagingScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    var data by remember { mutableStateOf<SystemMessagingResponse?>(null) }
    SystemScreenLoader(title = "Messagerie", onBack = onBack, load = { api.systemMessaging().onSuccess { data = it } }, icon = Icons.Outlined.Shield, isEmpty = { data == null }) {
        // Returns early with no content while data is null.
        val messaging = data ?: return@SystemScreenLoader
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SystemInfoCard("Statut", messaging.status)
            // takeIf turns a quota of 0 or less into null, which the elvis replaces; 12 sent with
            // quota 500 reads "12 / 500".
            SystemInfoCard("Emails", "${messaging.emailSent} / ${messaging.emailQuota.takeIf { it > 0 } ?: "∞"}")
            SystemInfoCard("SMS", "${messaging.smsSent} / ${messaging.smsQuota.takeIf { it > 0 } ?: "∞"}")
            // mailLogs is shown as a count of log entries.
            SystemInfoCard("Historique mails", "${messaging.mailLogs} entrée(s)")
            if (messaging.message.isNotBlank()) SystemInfoCard("Info", messaging.message)
        }
    }
}

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readSearchInput(state: MutableState<String>): String = state.value

private fun readSearchResults(state: MutableState<List<SystemSearchResultDto>>): List<SystemSearchResultDto> = state.value

private fun readSearching(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag; compositions that read this state recompose.
 */
private fun writeSearching(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Lowercases with Locale.ROOT, so matching does not follow the device language. "CRITICAL" and
 * "error" both give red, and unknown values such as "info" give primary.
 */
private fun severityColor(severity: String): Color {
    val s = severity.lowercase(Locale.ROOT)
    return when (s) {
        "error" -> EduColors.red
        "warning" -> EduColors.amber
        "critical" -> EduColors.red
        else -> EduColors.primary
    }
}

/**
 * Exact, case-sensitive match: "Student" is not mapped and passes through unchanged.
 */
private fun typeLabel(type: String): String {
    return when (type) {
        "student" -> "Élève"
        "teacher" -> "Enseignant"
        "course" -> "Cours"
        "class" -> "Classe"
        else -> type
    }
}

// Scales the size by 1024 until it fits the largest unit available.
private fun formatBytes(bytes: Long): String {
    // Zero and negative sizes both print "0 o".
    if (bytes <= 0L) {
        return "0 o"
    }
    val ss = arrayOf("o", "Ko", "Mo", "Go", "To")
    var i = 0
    var d = bytes.toDouble()
    // 1536 becomes 1.5 after one division with i = 1, giving "1.5 Ko", and 2048 gives 2.0. i stops
    // at the last index, so sizes past 1024 To stay in To with a larger number.
    while (d >= 1024.0 && i < ss.lastIndex) {
        d /= 1024.0
        i++
    }
    // Whole values drop the ".0", so 2.0 prints "2 Ko". Other values use Double.toString with all
    // its digits, while 1000 stays "1000 o" because it is below 1024.
    return (if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()) + " " + ss[i]
}

/**
 * Replaces the held response. Like the helpers below, it is a direct write to the holder with no
 * checks.
 */
private fun setOverview(state: MutableState<SystemOverviewResponse>, response: SystemOverviewResponse) {
    state.value = response
}

private fun setUsers(state: MutableState<List<SystemUserDto>>, list: List<SystemUserDto>) {
    state.value = list
}

/**
 * Writes the given text into the holder; each numbered variant performs the same write.
 */
private fun setUsersField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setUsersField9(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoles(state: MutableState<List<SystemRoleDto>>, list: List<SystemRoleDto>) {
    state.value = list
}

private fun setAuditLogs(state: MutableState<List<SystemAuditLogDto>>, list: List<SystemAuditLogDto>) {
    state.value = list
}

private fun setAuditQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setChecks(state: MutableState<List<SystemCheckDto>>, list: List<SystemCheckDto>) {
    state.value = list
}

private fun setInstallationText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSessionsText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSessionsText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLicense(state: MutableState<SystemLicenseResponse>, response: SystemLicenseResponse) {
    state.value = response
}

private fun setStorage(state: MutableState<SystemStorageResponse>, response: SystemStorageResponse) {
    state.value = response
}

private fun setMessaging(state: MutableState<SystemMessagingResponse>, response: SystemMessagingResponse) {
    state.value = response
}

private fun setConnections(state: MutableState<List<SystemConnectionDto>>, list: List<SystemConnectionDto>) {
    state.value = list
}

private fun setConnectionsText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setBulletinModels(state: MutableState<List<SystemBulletinModelDto>>, list: List<SystemBulletinModelDto>) {
    state.value = list
}

private fun setSearchQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSearchInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSearchResults(state: MutableState<List<SystemSearchResultDto>>, list: List<SystemSearchResultDto>) {
    state.value = list
}

/**
 * One user entry: a list row with a status pill, a line of contact details, and an action row. The
 * actions share the scope, client, feedback slot and tick owned by the users screen.
 */
@Composable
internal fun SystemUserItem(
    u: SystemUserDto,
    scope: CoroutineScope,
    api: EduApiClient,
    feedback: MutableState<String?>,
    refreshTick: MutableState<Int>
) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A blank display name falls back to the username for the title.
                        val displayName = u.displayName.takeIf { it.isNotBlank() } ?: u.username
                        val matriculeTag = u.matricule.takeIf { it.isNotBlank() }?.let { "Matricule $it" }
                        val lastLoginTag = u.lastLogin.takeIf { it.isNotBlank() }?.let { "Dernière connexion $it" }
                        // Blank parts are dropped before joining. Username "abc" with role
                        // "teacher" and no matricule or last login gives "@abc · Enseignant".
                        val subtitle = listOf(
                            "@${u.username}",
                            roleLabel(u.role),
                            matriculeTag.orEmpty(),
                            lastLoginTag.orEmpty()
                        ).filter { it.isNotBlank() }.joinToString(" · ")

                        // Initials come from the raw display name, not the username fallback
                        EduListRow(
                            title = displayName,
                            meta = subtitle,
                            initials = u.displayName.take(2),
                            photoUrl = u.photoUrl.takeIf { it.isNotBlank() },
                            accent = roleAccent(u.role),
                            trailing = { UserStatusPill(u) }
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Only non-blank email, phone and creation date are kept. When none
                            // remain, the placeholder sentence is shown instead.
                            val extraInfo = listOf(
                                u.email.takeIf { it.isNotBlank() }?.let { "Email: $it" }.orEmpty(),
                                u.phone.takeIf { it.isNotBlank() }?.let { "Tél: $it" }.orEmpty(),
                                u.createdAt.takeIf { it.isNotBlank() }?.let { "Créé: $it" }.orEmpty()
                            ).filter { it.isNotBlank() }
                            Text(
                                text = extraInfo.ifEmpty { listOf("Informations additionnelles indisponibles") }.joinToString(" · "),
                                modifier = Modifier.weight(1f),
                                fontSize = 11.sp,
                                color = EduColors.textMuted
                            )
                        }
                        LazyRow(
                            modifier = Modifier.padding(start = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            item {
                                // The status toggle gets the refresh counter along with the shared
                                // feedback slot.
                                SystemUserToggleItem(u, scope, api, feedback, refreshTick)
                            }
                            // The arguments come in a different order than SystemUserToggleItem,
                            // and no refreshTick is passed here.
                            item {
                                ResetPasswordChip(scope, api, u, feedback)
                            }
                        }
                    }
}

/**
 * Extension on LazyItemScope that reads the pair at index and is selected when its value equals
 * roleFilter. Clicking writes that value, which feeds the users screen's reloadKey.
 */
@Composable
internal fun LazyItemScope.SystemUsersRoleChip(
    items: List<Pair<String, String>>,
    roleFilter: MutableState<String>,
    index: Int
) {
                val (value, label) = items[index]
                EduChip(
                    label = label,
                    selected = roleFilter.value == value,
                        onClick = { roleFilter.value = value },
                    accent = EduColors.indigo
                )
}
