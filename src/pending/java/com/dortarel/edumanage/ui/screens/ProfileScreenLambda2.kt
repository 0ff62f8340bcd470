/*
 * Renders the biometric row of the profile screen: an icon, a title, a subtitle and a switch that
 * turns biometric unlocking on or off. The three MutableState holders come from the caller, and
 * the switch keeps them in step with AppLockManager. Turning the switch on first calls
 * biometric.authenticate, and only its success callback reaches enableBiometric, while a failure
 * writes a message to statusState. Turning it off depends on AppLockManager.hasPin: with a PIN
 * only the biometric flag is cleared, and without one the whole lock is disabled.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.platform.BiometricAuth
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.native_.NativePalette

// Content of the biometric lock card on the profile screen.
internal class ProfileScreenLambda2(
    private val biometric: BiometricAuth,
    private val lockManager: AppLockManager,
    private val biometricLabel: String,
    private val lockEnabledState: MutableState<Boolean>,
    private val bioEnabledState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
) {
    /**
     * Reads lockEnabledState and bioEnabledState while composing, so any write to them, here or by
     * the caller, recomposes this row.
     */
    @Composable
    fun invoke(
        columnScope: ColumnScope,
    ) {
        // SpaceBetween together with weight(1f) on the inner row lets the icon and text take all
        // the free width and keeps the switch pinned to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            content = {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    content = {
                        ProfileIconBadge(
                            Icons.Outlined.Fingerprint,
                            NativePalette.purple,
                        )
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            content = {
                                Text(
                                    text = "Verrouillage biométrique",
                                    color = NativePalette.text,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 14.sp,
                                )
                                Text(
                                    text = if (lockEnabledState.value && !lockManager.hasPin) {
                                        "$biometricLabel — sans code PIN"
                                    } else {
                                        // The suffix appears only when the lock is on and no PIN
                                        // is set. A lock that is off, or one backed by a PIN,
                                        // shows the bare label.
                                        biometricLabel
                                    },
                                    color = NativePalette.muted,
                                    fontSize = 12.sp,
                                )
                            },
                        )
                    },
                )
                Switch(
                    checked = bioEnabledState.value,
                    onCheckedChange = { enabled ->
                        if (enabled) {
                            // The switch does not change its own checked value here. It stays off
                            // until the success callback sets bioEnabledState, so a cancelled or
                            // failed prompt leaves it unchanged. A blank failure message is
                            // replaced with a default text.
                            biometric.authenticate(
                                "Activer le verrouillage",
                                biometricLabel,
                                { enableBiometric(lockManager, lockEnabledState, bioEnabledState, statusState) },
                                { message -> statusState.value = if (message.isBlank()) "Échec de l'authentification biométrique" else message },
                            )
                        } else if (lockManager.hasPin) {
                            // PIN remains a valid fallback — only the
                            // biometric path is disabled, never the whole lock.
                            lockManager.setBiometricEnabled(false)
                            // lockEnabledState stays true because the PIN still guards the app.
                            bioEnabledState.value = false
                        } else {
                            lockManager.disableLock("")
                            bioEnabledState.value = false
                            // Without a PIN, biometrics was the only way to unlock, so the lock
                            // flag and the biometric flag are cleared together.
                            lockEnabledState.value = false
                            statusState.value = "Verrouillage désactivé"
                        }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = NativePalette.blue),
                )
            },
        )
    }

    companion object {
        /**
         * Runs only from the authentication success callback. It takes the manager and all states
         * as parameters rather than reading them from an instance.
         */
        private fun enableBiometric(
            manager: AppLockManager,
            lockEnabledState: MutableState<Boolean>,
            bioEnabledState: MutableState<Boolean>,
            statusState: MutableState<String>,
        ) {
            // Lock on with a PIN means biometrics is added next to that PIN. Any other case, such
            // as the lock being off or having no PIN, calls enableBiometricLock instead.
            if (lockEnabledState.value && manager.hasPin) {
                manager.setBiometricEnabled(true)
            } else {
                manager.enableBiometricLock()
            }
            // Both flags end up true whichever branch ran, since the lock is active either way.
            bioEnabledState.value = true
            lockEnabledState.value = true
            statusState.value = "Verrouillage biométrique activé"
        }
    }
}
