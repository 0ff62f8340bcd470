/*
 * Shows an admin screen for device approval requests, trusted devices and active sessions, using
 * an EduApiClient taken from Koin. SystemScreenLoader runs load, which stores the
 * TrustedDevicesResponse in data; the content lambda then draws counters, a role filter and three
 * role-filtered lists. Every mutating call goes through act, which runs one call at a time via
 * busy and then bumps refreshKey so the loader fetches again. Destructive calls first pass through
 * confirmed, which stores a PendingConfirm that the AlertDialog shows. The private helpers below
 * draw the cards and map role strings to filters and French labels.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.DeviceRequestDto
import com.dortarel.edumanage.data.network.DeviceSessionDto
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TrustedDeviceDto
import com.dortarel.edumanage.data.network.TrustedDevicesResponse
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduIconBadge
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.screens.system.SystemScreenLoader
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/**
 * Administration des appareils & sessions.
 *
 * Permet d'approuver/rejeter les demandes d'appareils, de gérer les
 * appareils de confiance et de terminer les sessions.
 */
@Composable
fun TrustedDevicesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember keeps the same client for as long as this composable stays in the composition, so
    // the Koin lookup is not repeated on each recomposition.
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()

    var data by remember { mutableStateOf<TrustedDevicesResponse?>(null) }
    // SystemScreenLoader receives this as reloadKey, so each increment triggers a new fetch.
    var refreshKey by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // The value "all" means no filter; any other value is a trimmed role string taken from the
    // loaded lists.
    var roleFilter by remember { mutableStateOf("all") }
    // While this is non-null the confirmation dialog is shown; it is cleared on confirm, cancel or
    // dismiss.
    var confirm by remember { mutableStateOf<PendingConfirm?>(null) }

    // Ignore l'action si une autre est en cours, puis recharge une fois terminée.
    fun act(block: suspend () -> Unit) {
        // A tap that arrives while an earlier call is still running is dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            block()
            // busy is cleared before refreshKey changes, so the buttons can be used again by the
            // time the reload starts.
            busy = false
            refreshKey++
        }
    }

    /** Demande une confirmation avant d'exécuter l'action destructrice. */
    fun confirmed(title: String, message: String, block: suspend () -> Unit) {
        // Nothing runs yet; the stored lambda only passes block to act when the user presses
        // Confirmer, so the busy guard still applies at that moment.
        confirm = PendingConfirm(title, message) { act(block) }
    }

    // Dialogue de confirmation générique avant les actions destructrices.
    confirm?.let { pc ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(pc.title, fontWeight = FontWeight.Bold) },
            text = { Text(pc.message, color = EduColors.textSecondary, fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = { pc.onConfirm(); confirm = null }) { Text("Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Annuler") }
            }
        )
    }

    // Stays null until the first successful load, which keeps the subtitle empty during loading.
    val stats = data?.stats
    // With requests 2, devicesActive 3, devices 5 and sessions 4, this gives "2 demande(s) · 3/5
    // appareil(s) · 4 session(s)".
    val sub = stats?.let {
        "${it.requests} demande(s) · ${it.devicesActive}/${it.devices} appareil(s) · ${it.sessions} session(s)"
    }

    // Only a success updates data; a failure leaves the earlier response in place and hands the
    // Result to the loader.
    val load: suspend () -> Result<*> = {
        api.trustedDevices().onSuccess { data = it }
    }

    SystemScreenLoader(
        title = "Appareils & sessions",
        subtitle = sub,
        onBack = onBack,
        reloadKey = refreshKey,
        load = load,
        icon = Icons.Outlined.DevicesOther,
        isEmpty = { data == null }
    ) {
        // Guards against a null response so the code below can read r without null checks.
        val r = data ?: return@SystemScreenLoader
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // En-tête de supervision.
            FadeInUp(0) {
                EduGradientHero(
                    icon = Icons.Outlined.DevicesOther,
                    eyebrow = "Supervision",
                    title = "Confiance & sessions",
                    subtitle = "Approuvez les appareils, surveillez les sessions et révoquez l'accès en un geste",
                    gradient = EduGradients.Sky
                )
            }

            // Compteurs de sécurité (KPIs).
            EduCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Each counter gets weight 1, so the three share the row's width in equal
                    // thirds.
                    Box(modifier = Modifier.weight(1f)) {
                        EduStatCard("Demandes", r.stats.requests.toString(), Icons.Outlined.Schedule, EduColors.amber)
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        EduStatCard("Appareils actifs", "${r.stats.devicesActive}/${r.stats.devices}", Icons.Outlined.Smartphone, EduColors.green)
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        EduStatCard("Sessions", r.stats.sessions.toString(), Icons.Outlined.Wifi, EduColors.primary)
                    }
                }
            }

            // Filtre par rôle.
            val roles = remember(r) {
                (r.devices.map { it.role } + r.sessions.map { it.role } + r.requests.map { it.role })
                    .map { it.trim() }.filter { it.isNotBlank() }.distinct().sorted()
            }
            // roles is recomputed only when the response changes: roles from all three lists are
            // trimmed, blank ones dropped, duplicates removed and the rest sorted. With no
            // non-blank role, the chip row is hidden and the filter stays as it is.
            if (roles.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item { EduChip(text = "Tous", selected = roleFilter == "all", onClick = { roleFilter = "all" }) }
                    items(roles) { role ->
                        EduChip(text = roleLabelFr(role), selected = roleFilter == role, onClick = { roleFilter = role })
                    }
                }
            }
            // All three lists use the same filter, so a chip narrows requests, devices and
            // sessions together.
            val fReq = r.requests.filter { matchRole(roleFilter, it.role) }
            val fDev = r.devices.filter { matchRole(roleFilter, it.role) }
            val fSess = r.sessions.filter { matchRole(roleFilter, it.role) }

            // The request section, title included, is hidden when nothing matches. Devices and
            // sessions always show their title, plus an empty message.
            if (fReq.isNotEmpty()) {
                EduSectionTitle(title = "Demandes d'approbation", count = fReq.size.toString())
                // The value given to FadeInUp grows by 40 per card, so the third card gets 80.
                fReq.forEachIndexed { i, req ->
                    FadeInUp(i * 40) { RequestCard(req, onApprove = { act { api.approveDeviceRequest(req.id) } }, onReject = { act { api.rejectDeviceRequest(req.id) } }) }
                }
            }

            EduSectionTitle(title = "Appareils de confiance", count = fDev.size.toString())
            if (fDev.isEmpty()) Text("Aucun appareil.", color = EduColors.textMuted, fontSize = 12.sp)
            fDev.forEachIndexed { i, d ->
                FadeInUp(i * 40) { DeviceCard(d, busy,
                    onRevoke = { confirmed("Révoquer cet appareil ?", "L'appareil ne sera plus reconnu comme fiable.") { api.revokeTrustedDevice(d.id) } },
                    onRemove = { confirmed("Supprimer cet appareil ?", "L'appareil sera retiré de la liste de confiance.") { api.deleteTrustedDevice(d.id) } },
                    onExtend = { confirmed("Prolonger l'expiration ?", "L'expiration de l'appareil sera repoussée.") { api.extendTrustedDevice(d.id) } }) }
            }
            // The button shows only if an active device is in the filtered list, but
            // revokeAllTrustedDevices takes no role argument.
            if (fDev.any { it.active }) {
                EduChip(
                    text = "Tout révoquer",
                    selected = false,
                    tint = EduColors.red,
                    onClick = { confirmed("Révoquer tous les appareils ?", "Tous les appareils actifs devront se refaire approuver pour se reconnecter.") { api.revokeAllTrustedDevices() } }
                )
            }

            EduSectionTitle(title = "Sessions actives", count = fSess.size.toString())
            if (fSess.isEmpty()) Text("Aucune session active.", color = EduColors.textMuted, fontSize = 12.sp)
            fSess.forEachIndexed { i, s ->
                FadeInUp(i * 40) { SessionCard(s) { confirmed("Terminer cette session ?", "L'utilisateur sera déconnecté de cette session.") { api.deleteDeviceSession(s.id) } } }
            }

            // Runs through act directly, with no confirmation, and reloads the lists when it
            // finishes.
            EduChip(text = "Nettoyer les codes expirés", selected = false, onClick = { act { api.cleanExpiredDeviceRequests() } })
        }
    }
}

/** Dégradé « ciel » de l'en-tête. */
private object EduGradients {
    /**
     * A two-colour list, passed to EduGradientHero as the header's gradient.
     */
    val Sky = listOf(EduColors.Cyan, EduColors.Primary)
}

/** Compteur : icône, valeur et libellé. */
@Composable
private fun EduStatCard(label: String, value: String, icon: ImageVector, color: Color) {
    // Stacks badge, value and label, centred horizontally, 4 dp apart.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        EduIconBadge(icon, color = color, size = 32.dp)
        Text(value, color = EduColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = EduColors.textMuted, fontSize = 11.sp)
    }
}

/** Filtre d'élément par rôle ; "all" garde tout. */
private fun matchRole(filter: String, role: String): Boolean =
    filter == "all" || role.trim() == filter

@Composable
private fun RequestCard(req: DeviceRequestDto, onApprove: () -> Unit, onReject: () -> Unit) {
    // The amber tint uses the same colour as the Demandes counter.
    EduCard(padding = PaddingValues(12.dp), tint = EduColors.amber) {
        // Uses the username when the full name is blank.
        Text(req.fullName.ifBlank { req.username }, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // take(16) keeps at most the first 16 characters of the timestamp. Blank parts are dropped
        // so no empty separators appear; the "@" part is never blank.
        Text(
            listOf("@${req.username}", req.label, req.ip, req.createdAt.take(16)).filter { it.isNotBlank() }.joinToString(" · "),
            color = EduColors.textMuted, fontSize = 11.sp
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EduChip(text = "✓ Approuver", selected = false, tint = EduColors.green, onClick = onApprove)
            EduChip(text = "✗ Rejeter", selected = false, tint = EduColors.red, onClick = onReject)
        }
    }
}

@Composable
private fun DeviceCard(
    d: TrustedDeviceDto,
    busy: Boolean,
    onRevoke: () -> Unit,
    onRemove: () -> Unit,
    onExtend: () -> Unit
) {
    // Each device gets a list row followed by its own horizontally scrolling row of action chips.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        EduListRow(
            title = d.fullName.ifBlank { d.username },
            subtitle = listOf("@${d.username}", d.label, d.ip, d.lastSeen.take(16)).filter { it.isNotBlank() }.joinToString(" · "),
            avatarText = d.username.take(2),
            trailing = {
                EduStatusPill(
                    text = if (d.active) "Actif" else "Révoqué",
                    color = if (d.active) EduColors.green else EduColors.textMuted
                )
            }
        )
        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // Revoke is offered only for active devices; Supprimer shows whatever the state.
                // Both chips share one LazyRow item.
                if (d.active) EduChip(text = "Révoquer", selected = false, tint = EduColors.amber, onClick = onRevoke)
                EduChip(text = "Supprimer", selected = false, tint = EduColors.red, onClick = onRemove)
            }
            // Prolonger sits in its own item and is offered whatever the device's state.
            item { EduChip(text = "Prolonger", selected = false, onClick = onExtend) }
        }
    }
}

@Composable
private fun SessionCard(s: DeviceSessionDto, onEnd: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        EduListRow(
            title = s.fullName.ifBlank { s.username },
            subtitle = listOf("@${s.username}", s.label, s.ip, s.lastPing.take(16)).filter { it.isNotBlank() }.joinToString(" · "),
            avatarText = s.username.take(2)
        )
        // The start padding offsets the action chip slightly from the row above.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            EduChip(text = "Terminer la session", selected = false, tint = EduColors.red, onClick = onEnd)
        }
    }
}

/**
 * A title and subtitle on the left take the remaining width through weight(1f), with a switch on
 * the right. The switch shows checked and reports each toggle through onChange, leaving the state
 * to the caller.
 */
@Composable
private fun ToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = EduColors.textMuted, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = EduColors.primary))
    }
}

/** Libellé français d'un rôle (clés backend → UI). */
private fun roleLabelFr(role: String): String = when (role.lowercase()) {
    "admin" -> "Admin"
    "promoteur" -> "Promoteur"
    "principal" -> "Principal"
    "vice_principal" -> "V. Principal"
    "chef_etablissement" -> "Chef d'ét."
    "secretary" -> "Secrétariat"
    "accountant" -> "Comptable"
    "comptable" -> "Comptable"
    "teacher" -> "Enseignant"
    "student" -> "Élève"
    "parent" -> "Parent"
    "librarian" -> "Bibliothèque"
    else -> if (role.isBlank()) "Rôle" else role
}
