/*
 * Shows the one action chip for a trusted device row, chosen by the device's current active flag.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.TrustedDeviceDto
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
private fun LazyItemScope.DeviceActionChip(
    dev: TrustedDeviceDto,
    onRevoke: () -> Unit,
    onReactivate: () -> Unit
) {
    // Each render wires only one callback: an active device gets the amber revoke chip, and any
    // other device gets the green reactivate chip.
    if (dev.active) {
        EduChip(label = "Révoquer", selected = false, color = EduColors.amber, onClick = onRevoke)
    } else {
        EduChip(label = "Réactiver", selected = false, color = EduColors.green, onClick = onReactivate)
    }
}
