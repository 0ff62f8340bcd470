/*
 * The licence's devices: the installations of this school registered with the licence hub, with
 * their usage figures, and the approval or rejection of each (the other side of the device wait
 * at sign-in). The tab is chosen once from the first answer: pending devices when there are any.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhonelinkLock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.license.AppDeviceDto
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.license.UsageStats
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/**
 * Each pair maps a status key from the hub to its chip label. The same list drives the tab chips,
 * the row filter and the status pill text. A device whose status matches no key is counted in no
 * chip and listed under no tab.
 */
private val DEVICE_TABS = listOf("pending" to "En attente", "approved" to "Approuvés", "rejected" to "Refusés")

/** Gestion des appareils de la licence. */
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    // The LicenseManager is resolved from Koin once and remembered. The coroutine scope is tied to
    // this screen, so a reload or decision still running when the screen leaves is cancelled.
    val koin = getKoin()
    val license = remember { koin.get<LicenseManager>() }
    val scope = rememberCoroutineScope()
    // The starting tab is "pending", but the first successful reload may switch it to "approved".
    val tab = remember { mutableStateOf("pending") }
    // This holds the id of the device whose decision is in flight, or null when there is none.
    // Only one id is kept, so a second decision replaces the first one's busy marker.
    val busyId = remember { mutableStateOf<Int?>(null) }
    // This is the text of the most recent decision's answer, or null before any decision.
    val feedback = remember { mutableStateOf<String?>(null) }
    // Loading starts as true so the spinner shows before the first answer arrives.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<AppDeviceDto>>(emptyList()) }
    val usage = remember { mutableStateOf<UsageStats?>(null) }
    // This flag becomes true after the first successful load, so a later reload keeps whatever tab
    // the user picked.
    val tabChosenFromData = remember { mutableStateOf(false) }

    // The effect runs once on entry. The reload launches its own coroutine in the remembered scope
    // and returns immediately.
    LaunchedEffect(Unit) { reload(scope, loading, license, error, devices, usage, tabChosenFromData, tab) }

    EduScreenScaffold(
        title = "Appareils",
        subtitle = "Installations de l'application pour cette licence",
        onBack = onBack,
        actions = { DevicesScreenIconAction(this, scope, license, tab, loading, error, devices, usage, tabChosenFromData) },
    ) {
        // Usage stays null, and the hero stays hidden, until a successful answer arrives.
        usage.value?.let { DevicesUsageContent(it) }
        // The notice offers a retry that runs the same reload. Any previously loaded devices stay
        // listed under it.
        error.value?.let { NativeNotice(it, true) { reload(scope, loading, license, error, devices, usage, tabChosenFromData, tab) } }
        feedback.value?.let { NativeNotice(it) }
        // Chip counts come from the full device list, not the filtered one. For example, two
        // pending devices and one approved device give "En attente (2)" and "Approuvés (1)".
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DEVICE_TABS.forEach { (key, label) ->
                EduChip(text = "$label (${devices.value.count { it.status == key }})", selected = tab.value == key, onClick = { tab.value = key })
            }
        }
        // During a reload the spinner appears above the current list; the list is not cleared
        // first.
        if (loading.value) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        // Only devices whose status equals the selected tab key are drawn.
        devices.value.filter { it.status == tab.value }.forEach { device ->
            DevicesScreenDeviceRow(device, scope, license, tab, busyId, feedback, loading, error, devices, usage, tabChosenFromData)
        }
    }
}

/** Loads the devices and usage; the tab follows the data only the first time. */
internal fun reload(
    scope: CoroutineScope, loading: MutableState<Boolean>, license: LicenseManager, error: MutableState<String?>,
    devices: MutableState<List<AppDeviceDto>>, usage: MutableState<UsageStats?>,
    tabChosenFromData: MutableState<Boolean>, tab: MutableState<String>,
) {
    // Loading is set before launching, so the spinner appears in the same frame as the request
    // starts.
    loading.value = true
    scope.launch {
        // Thrown exceptions, such as network errors, go to onFailure. An answer that arrives but
        // reports success = false is handled in onSuccess.
        runCatching { license.listDevices() }
            .onSuccess { r ->
                if (!r.success) {
                    // The message prefers the answer's error field, then its message field, then a
                    // fixed default. Devices and usage keep their previous values.
                    error.value = r.error ?: r.message ?: "Liste des appareils indisponible."
                } else {
                    // A successful answer clears any earlier error notice.
                    error.value = null
                    devices.value = r.devices
                    usage.value = r.usage
                    // The tab follows the data only the first time. For example, [approved,
                    // pending] gives "pending", while [approved, rejected] or an empty list gives
                    // "approved". A failed first load leaves the flag false, so the next
                    // successful load still chooses.
                    if (!tabChosenFromData.value) {
                        tab.value = if (r.devices.any { it.status == "pending" }) "pending" else "approved"
                        tabChosenFromData.value = true
                    }
                }
            }
            .onFailure { error.value = it.userFacingMessage() }
        // This runs after either outcome, because both callbacks return normally.
        loading.value = false
    }
}

/** Approves or rejects one device while its row is busy, shows the answer, then reloads. */
internal fun decide(
    scope: CoroutineScope, busyId: MutableState<Int?>, license: LicenseManager, feedback: MutableState<String?>,
    loading: MutableState<Boolean>, error: MutableState<String?>, devices: MutableState<List<AppDeviceDto>>,
    usage: MutableState<UsageStats?>, tabChosenFromData: MutableState<Boolean>, tab: MutableState<String>,
    device: AppDeviceDto, approve: Boolean,
) {
    // The id is set before the coroutine starts, so the row swaps its buttons for a spinner at
    // once.
    busyId.value = device.id
    scope.launch {
        // Success and failure here mean only whether the call threw. An answer that arrived is
        // shown even if it reports a refusal.
        runCatching { license.decideDevice(device.id, approve) }
            .onSuccess { r ->
                feedback.value = r.message ?: r.error ?: if (approve) "Appareil approuvé." else "Appareil refusé."
            }
            .onFailure { feedback.value = it.userFacingMessage() }
        // The busy marker is cleared before the reload, so the row shows buttons again while the
        // list refreshes.
        busyId.value = null
        // The reload launches a second coroutine in the same scope. It normally keeps the current
        // tab, because the first load has already set tabChosenFromData.
        reload(scope, loading, license, error, devices, usage, tabChosenFromData, tab)
    }
}

/** One device and its user, with approve and reject. */
@Composable
internal fun DeviceRow(device: AppDeviceDto, isBusy: Boolean, onPrimary: () -> Unit, onSecondary: () -> Unit) {
    // The title falls back in order: the user name if not blank, then userId, then "Utilisateur
    // inconnu" when userId is null or blank.
    EduCard {
        // The subtitle drops null and blank parts. For example, label "Tablette", version "3.0",
        // role "teacher" and no last seen give "Tablette · v3.0 · teacher". Only the first 16
        // characters of lastSeen are kept, and platform stands in when deviceLabel is null.
        EduListRow(
            title = device.userName?.takeIf { it.isNotBlank() } ?: device.userId.orEmpty().ifBlank { "Utilisateur inconnu" },
            subtitle = listOfNotNull(device.deviceLabel ?: device.platform, device.appVersion?.let { "v$it" }, device.userRole, device.lastSeen?.take(16))
                .filter { it.isNotBlank() }.joinToString(" · "),
            icon = Icons.Outlined.PhonelinkLock,
            trailing = { EduStatusPill(DEVICE_TABS.firstOrNull { it.first == device.status }?.second ?: device.status) },
        )
        // A busy row shows only a spinner, so its buttons cannot be pressed again until the
        // decision finishes.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isBusy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else {
                // Which buttons appear depends on status. Pending shows both buttons, approved
                // shows only reject, and rejected shows only approve. A status outside the three
                // keys shows both.
                if (device.status != "approved") EduChip(text = "✓ Approuver", tint = EduColors.green, onClick = onPrimary)
                if (device.status != "rejected") EduChip(text = "✗ Refuser", tint = EduColors.red, onClick = onSecondary)
            }
        }
    }
}

/**
 * This is the refresh icon, with its own content description for accessibility.
 */
@Composable
internal fun DevicesScreenIcon() = Icon(Icons.Rounded.Refresh, contentDescription = "Actualiser", tint = EduColors.textPrimary)

/** Usage of the licence: users and devices. */
@Composable
internal fun UsageHero(stats: UsageStats) {
    // The hero shows the approved count as its title and the pending count as its subtitle,
    // followed by total users and users active in the last 30 days.
    EduGradientHero(
        icon = Icons.Outlined.PhonelinkLock,
        eyebrow = "Licence",
        title = "${stats.devicesApproved} appareil(s) approuvé(s)",
        subtitle = "${stats.devicesPending} en attente",
        stats = listOf("Utilisateurs" to stats.usersTotal.toString(), "Actifs 30 j" to stats.usersActive30d.toString()),
    )
}
