/*
 * Places a reload icon button in a toolbar row; a click calls reload with the devices screen's
 * loading, error, devices, usage, tab-choice and tab holders.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.license.AppDeviceDto
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.license.UsageStats
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DevicesScreenIconAction(
    scaffold: RowScope, scope: CoroutineScope, license: LicenseManager,
    tab: MutableState<String>, loading: MutableState<Boolean>, error: MutableState<String?>,
    devices: MutableState<List<AppDeviceDto>>,
    usage: MutableState<UsageStats?>,
    tabChosenFromData: MutableState<Boolean>,
) {
    // Lambda mémorisée : même objet d'une recomposition à l'autre tant que
    // scope, licence et onglet ne changent pas.
    val onReload = remember(scope, license, tab) {
        {
            // The holders go in as objects rather than values, so reload can change the screen's
            // state directly.
            reload(scope, loading, license, error, devices, usage,
                tabChosenFromData, tab)
        }
    }
    // The button's icon comes from DevicesScreenIcon.
    IconButton(onClick = onReload) { DevicesScreenIcon() }
}
