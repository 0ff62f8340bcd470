/*
 * Shows the installed version and a button that runs an on-demand update check. The result goes
 * back to the caller only through the three shared states: checkingUpdate drives the button label,
 * enabled flag and spinner, status carries a message, and manualUpdate receives any update found.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.update.AppUpdateInfo
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileUpdateSection(
    private val scope: CoroutineScope,
    private val updateService: AppUpdateService,
    private val currentVersion: String,
    private val currentBuild: Long,
    private val checkingUpdate: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val manualUpdate: MutableState<AppUpdateInfo?>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ProfileIconBadge(Icons.Outlined.SystemUpdate, NativePalette.blue)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Version installée", color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                val version = currentVersion
                val build = currentBuild
                val builder = StringBuilder()
                builder.append("v")
                builder.append(version)
                // A zero or negative build is left out, so version "2.1.0" with build 0 reads
                // "v2.1.0", and with build 57 reads "v2.1.0 · build 57".
                if (build > 0) {
                    builder.append(" · build $build")
                }
                Text(builder.toString(), color = NativePalette.muted, fontSize = 12.sp)
            }
        }
        Text(
            "Les mises à jour sont vérifiées automatiquement à chaque ouverture. Vous pouvez aussi lancer une vérification maintenant.",
            color = NativePalette.muted,
            fontSize = 12.sp
        )
        val label = if (checkingUpdate.value) "Vérification en cours…" else "Vérifier les mises à jour"
        // Keyed on scope and updateService, so the same callback is reused across recompositions
        // until one of those two changes.
        val onCheck = remember<() -> Unit>(scope, updateService) {
            { checkingUpdate.value = true
                // Clears the previous message so an older result does not stay visible while the
                // new check runs.
                status.value = null
                scope.launch {
                    // A failed check shows its error instead of "no update available"
                    val result = kotlin.runCatching { updateService.check(true, failOnError = true) }
                    val info = result.getOrNull()
                    // Reset after runCatching and before branching, so the button becomes usable
                    // again whether the check returned an update, returned null or threw.
                    checkingUpdate.value = false
                    // A non-null result is handed to the caller and status stays null. With no
                    // result, status shows the error's user-facing message if the check threw and
                    // one is available, or otherwise says the installed version is already the
                    // latest.
                    if (info != null) { manualUpdate.value = info }
                    else status.value = result.exceptionOrNull()?.userFacingMessage()
                        ?: "Vous utilisez déjà la dernière version (v$currentVersion)."
                } }
        }
        // Disabled while a check runs, so another tap cannot start an overlapping check through
        // this button.
        NativeButton(
            label,
            onCheck,
            enabled = !checkingUpdate.value,
            loading = checkingUpdate.value
        )
    }
}
