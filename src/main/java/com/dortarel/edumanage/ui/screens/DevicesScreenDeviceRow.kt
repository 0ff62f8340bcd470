/*
 * Draws one device row whose two actions both call decide, one approving and one not. Each passes
 * the screen's shared state holders, so every row acts on the same busy, feedback, loading, error,
 * list, usage and tab state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.license.AppDeviceDto
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.license.UsageStats
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DevicesScreenDeviceRow(
    device: AppDeviceDto,
    scope: CoroutineScope, license: LicenseManager, tab: MutableState<String>,
    busyId: MutableState<Int?>, feedback: MutableState<String?>,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    devices: MutableState<List<AppDeviceDto>>,
    usage: MutableState<UsageStats?>,
    tabChosenFromData: MutableState<Boolean>,
) {
    // A null busyId or another row's id leaves this row idle.
    val isBusy = busyId.value == device.id
    // Callbacks mémorisés par (scope, licence, onglet, appareil) pour la
    // stabilité de recomposition.
    val onPrimary = remember(scope, license, tab, device) {
        {
            decide(scope, busyId, license, feedback, loading, error,
                devices, usage, tabChosenFromData, tab, device, approve = true)
        }
    }
    val onSecondary = remember(scope, license, tab, device) {
        {
            // Only approve = false separates this callback from onPrimary.
            decide(scope, busyId, license, feedback, loading, error,
                devices, usage, tabChosenFromData, tab, device, approve = false)
        }
    }
    DeviceRow(device = device, isBusy = isBusy, onPrimary = onPrimary, onSecondary = onSecondary)
}
