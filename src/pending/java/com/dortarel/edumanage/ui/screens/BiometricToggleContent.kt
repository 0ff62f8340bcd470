/*
 * Renders a settings row with a fingerprint badge, a title, a subtitle and a switch that turns
 * biometric locking on or off through AppLockManager. Its state lives in three MutableState
 * holders owned by the caller: lockEnabled and bioEnabled drive the subtitle and the switch, and
 * status receives a message for the user. Turning the switch on always goes through BiometricAuth
 * first, while turning it off depends on whether a PIN exists.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.platform.BiometricAuth
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Ligne « verrouillage biométrique » : icône, libellé et interrupteur
 * d'activation / désactivation du verrouillage biométrique.
 */
@Composable
private fun ColumnScope.BiometricToggleContent(
    biometric: BiometricAuth,
    lockManager: AppLockManager,
    biometricLabel: String,
    lockEnabled: MutableState<Boolean>,
    bioEnabled: MutableState<Boolean>,
    status: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        // weight(1f) gives the icon and text all width left after the switch, keeping the switch
        // at the row's end.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.weight(1f)) {
            ProfileIconBadge(Icons.Outlined.Fingerprint, NativePalette.purple)
            Column {
                Text("Verrouillage biométrique", color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // The subtitle warns only when locking is on but no PIN exists, so biometrics
                // would be the sole unlock method.
                Text(
                    if (lockEnabled.value && !lockManager.hasPin) {
                        "$biometricLabel — sans code PIN"
                    } else {
                        biometricLabel
                    },
                    color = NativePalette.muted, fontSize = 12.sp,
                )
            }
        }
        // The switch shows bioEnabled, which changes only in these callbacks, so a failed or
        // cancelled authentication leaves it off.
        Switch(
            checked = bioEnabled.value,
            onCheckedChange = remember(biometric, lockManager) {
                { wantOn ->
                    if (wantOn) {
                        // The success lambda is the third argument and the error lambda the
                        // fourth; a blank error falls back to a fixed failure message.
                        biometric.authenticate(
                            "Activer le verrouillage",
                            biometricLabel,
                            {
                                // Avec un code PIN existant, seule la préférence
                                // biométrique s'ajoute ; sinon on active le
                                // verrouillage biométrique.
                                if (lockEnabled.value && lockManager.hasPin) {
                                    lockManager.biometricEnabled = true
                                } else {
                                    lockManager.enableBiometricLock()
                                }
                                // Both flags are set on either branch, so the subtitle and switch
                                // agree that locking is on.
                                bioEnabled.value = true
                                lockEnabled.value = true
                                status.value = "Verrouillage biométrique activé"
                            },
                            { error ->
                                status.value = error.ifBlank { "Échec de l'authentification biométrique" }
                            },
                        )
                    } else if (lockManager.hasPin) {
                        // With a PIN, only the biometric preference is dropped; lockEnabled stays
                        // as it is, so the PIN lock remains.
                        lockManager.biometricEnabled = false
                        bioEnabled.value = false
                    } else {
                        // Sans code PIN, tout le verrouillage est désactivé.
                        lockManager.disableLock("")
                        // Without a PIN no unlock method remains, so both flags are cleared and
                        // the user is told locking is off.
                        bioEnabled.value = false
                        lockEnabled.value = false
                        status.value = "Verrouillage désactivé"
                    }
                }
            },
            colors = SwitchDefaults.colors(
                checkedTrackColor = NativePalette.blue,
            ),
        )
    }
}
