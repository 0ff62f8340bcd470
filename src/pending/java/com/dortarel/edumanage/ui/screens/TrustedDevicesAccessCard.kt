/*
 * Renders the two access-policy toggles of the trusted devices card, each showing a flag from the
 * fetched config. Flipping a toggle sends the matching trustedDeviceAction with the new value as
 * enabled. The call goes through runTrustedDeviceAction, which also receives the caller's
 * coroutine scope and the shared busy and refresh states.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TrustedDevicesResponse
import com.dortarel.edumanage.ui.components.EduDivider
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.TrustedDevicesAccessCard(
    d: TrustedDevicesResponse,
    scope: CoroutineScope,
    api: EduApiClient,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>
) {
    ToggleRow(
        "Vérification des appareils",
        "Approbation requise pour tout nouvel appareil",
        d.config.verificationEnabled
    ) { on -> runTrustedDeviceAction(scope, busy, refresh) { api.trustedDeviceAction("toggle_verification", enabled = on) } }
    EduDivider()
    // Works like the verification toggle, but it reads webGateEnabled and sends toggle_web_gate.
    ToggleRow(
        "Filtrage des navigateurs (web)",
        "Approbation requise pour les connexions web",
        d.config.webGateEnabled
    ) { on -> runTrustedDeviceAction(scope, busy, refresh) { api.trustedDeviceAction("toggle_web_gate", enabled = on) } }
}
