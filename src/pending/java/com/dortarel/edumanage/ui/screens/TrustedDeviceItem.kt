/*
 * Renders one trusted device as a DeviceCard and builds its three action callbacks from the
 * caller's scope, API client and state holders. Revoke and delete pass a title and body to
 * trustedDevicesScreenConfirmed, while reactivate calls runTrustedDeviceAction directly; all three
 * pass on the same busy and refresh holders.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TrustedDeviceDto

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TrustedDeviceItem(
    dev: TrustedDeviceDto,
    scope: CoroutineScope,
    api: EduApiClient,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>,
    confirm: MutableState<PendingConfirm?>,
) {
    // Reading busy.value during composition subscribes this item to the flag, so the card
    // recomposes whenever it changes.
    val busyNow = busy.value
    // Revoke and delete ask for confirmation first; reactivate runs directly.
    val onRevoke = remember(scope, dev, api) {
        {
            // The body falls back to the username when the full name is empty or only whitespace.
            trustedDevicesScreenConfirmed(
                scope = scope,
                busy = busy,
                refresh = refresh,
                confirm = confirm,
                title = "Révoquer cet appareil ?",
                body = "${dev.fullName.ifBlank { dev.username }} devra se refaire approuver pour se reconnecter.",
            ) { revokeDevice(api, dev) }
        }
    }
    // Each callback is remembered per scope, api and dev, so a different device object yields new
    // lambdas.
    val onReactivate = remember(scope, api, dev) {
        { runTrustedDeviceAction(scope, busy, refresh) { reactivateDevice(api, dev) } }
    }
    val onDelete = remember(scope, api, dev) {
        {
            trustedDevicesScreenConfirmed(
                scope = scope,
                busy = busy,
                refresh = refresh,
                confirm = confirm,
                title = "Supprimer cet appareil ?",
                body = "Cette action est définitive et retire tout l'historique de cet appareil.",
            ) { deleteDevice(api, dev) }
        }
    }
    DeviceCard(
        dev = dev,
        busy = busyNow,
        onRevoke = onRevoke,
        onReactivate = onReactivate,
        onDelete = onDelete,
    )
}
