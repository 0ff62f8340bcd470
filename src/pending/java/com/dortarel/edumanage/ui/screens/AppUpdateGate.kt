/*
 * Shows an app-update prompt, either as a blocking full-screen overlay or as a dismissible bottom
 * sheet, depending on whether the update is forced. AppUpdateGate only chooses the container and
 * passes the same content to UpdateContent. UpdateContent runs a small phase machine: prompt,
 * permission needed, downloading and error. The download goes through AppUpdateService, whose
 * progress callback writes into Compose state, and on success the downloaded file path is handed
 * to the installer. Snoozing and dismissing are left to the caller's callbacks, and a forced
 * update never offers a snooze.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.update.AppUpdateInfo
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.platform.AppUpdateInstaller
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/**
 * Overlay Android de mise à jour.
 *  - Mise à jour *forcée* : écran plein, téléchargement + installation
 *    automatiques, pas de « plus tard ».
 *  - Mise à jour *optionnelle* : bottom-sheet « Mettre à jour » / « Plus tard ».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUpdateGate(
    info: AppUpdateInfo,
    installer: AppUpdateInstaller,
    autoStart: Boolean,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The forced branch has no dismiss handler and passes a no-op snooze with showSnooze false, so
    // this screen offers no way to skip the update.
    if (info.forced) {
        // Écran bloquant : impossible d'ignorer la mise à jour.
        Box(
            modifier = Modifier.fillMaxSize().background(EduColors.navyDeep.copy(alpha = 0.97f)),
            contentAlignment = Alignment.Center,
        ) {
            UpdateContent(info = info, installer = installer, autoStart = autoStart, showSnooze = false, onSnooze = {}, onDismiss = onDismiss)
        }
    } else {
        // With skipPartiallyExpanded set, the sheet opens at full height instead of stopping at a
        // half-height state.
        val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe-down or an outside tap counts as a snooze: it calls onSnooze and then onDismiss,
        // the same sequence as the "Plus tard" button.
        ModalBottomSheet(
            onDismissRequest = { onSnooze(); onDismiss() },
            sheetState = state,
            containerColor = EduColors.surface,
        ) {
            UpdateContent(info = info, installer = installer, autoStart = autoStart, showSnooze = true, onSnooze = { onSnooze(); onDismiss() }, onDismiss = onDismiss)
        }
    }
}

/**
 * PROMPT is the starting phase. There is no success phase: after a successful download the
 * installer takes over and the phase stays DOWNLOADING.
 */
private enum class UpdatePhase { PROMPT, NEED_PERMISSION, DOWNLOADING, ERROR }

@Composable
private fun UpdateContent(
    info: AppUpdateInfo,
    installer: AppUpdateInstaller,
    autoStart: Boolean,
    showSnooze: Boolean,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Service résolu depuis le root scope Koin.
    val koin = getKoin()
    // The service is resolved from the Koin root scope and remembered, so it is looked up once per
    // composition rather than on every recomposition.
    val service = remember { koin.scopeRegistry.rootScope.get<AppUpdateService>() }
    var phase by remember { mutableStateOf(UpdatePhase.PROMPT) }
    var progress by remember { mutableFloatStateOf(0f) }
    var errorMsg by remember { mutableStateOf("") }

    // The install permission is checked before any network work; without it the phase becomes
    // NEED_PERMISSION and nothing is downloaded. Otherwise progress resets to 0 so a retry does
    // not show the previous run's bar, and the coroutine runs in the composition scope, so it is
    // cancelled if this content leaves composition.
    fun startDownload() {
        if (!installer.canInstall()) { phase = UpdatePhase.NEED_PERMISSION; return }
        phase = UpdatePhase.DOWNLOADING
        progress = 0f
        scope.launch {
            // download returns a Result. markRelaunch is wrapped in runCatching so that a failure
            // there cannot stop install from receiving the file path, and any download failure
            // moves to ERROR with its message, or an empty string when the message is null.
            service.download(info, onProgress = { progress = it })
                .onSuccess { downloaded ->
                    runCatching { service.markRelaunch() }
                    installer.install(downloaded.path)
                }
                .onFailure { errorMsg = it.message ?: ""; phase = UpdatePhase.ERROR }
        }
    }

    // This runs once, on first composition. A forced update always starts the download at once,
    // and an optional one starts only when autoStart is set; if permission is missing, the first
    // screen shown is NEED_PERMISSION.
    LaunchedEffect(Unit) { if (autoStart || info.forced) startDownload() }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Icône
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape)
                .background(if (info.forced) EduColors.redSoft else EduColors.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (info.forced) Icons.Filled.Warning else Icons.Filled.CloudDownload,
                null, modifier = Modifier.size(34.dp),
                tint = if (info.forced) EduColors.red else EduColors.primary,
            )
        }
        Text("Nouvelle version disponible", color = EduColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(buildString {
            // A blank versionName falls back to the code, so versionCode 42 shows "v42". The size
            // suffix is added only for a positive fileSize.
            append(info.remote.versionName.ifBlank { "v${info.remote.versionCode}" })
            if (info.remote.fileSize > 0) append(" · ${formatSize(info.remote.fileSize)}")
        }, color = EduColors.textSecondary, fontSize = 13.sp)

        if (info.forced) {
            Text(
                "Nouvelle version importante : elle se télécharge et s'installe automatiquement, puis l'application redémarre d'elle-même. Vos données sont conservées.",
                color = EduColors.red, fontSize = 13.sp,
            )
        }

        // Changelog
        val changelog = info.remote.changelog.trim()
        if (changelog.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(EduColors.surfaceMuted).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Quoi de neuf", color = EduColors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Each line loses its surrounding spaces and any leading dashes or bullets, so "-
                // Fix" and "• Fix" both render as "Fix" behind the single bullet drawn below.
                // Lines left empty are dropped.
                changelog.lines().map { it.trim().trimStart('-', '•', ' ') }
                    .filter { it.isNotEmpty() }
                    .forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text("•  ", color = EduColors.textMuted, fontSize = 13.sp)
                            Text(line, color = EduColors.textSecondary, fontSize = 13.sp)
                        }
                    }
            }
        }

        // États
        when (phase) {
            UpdatePhase.DOWNLOADING -> {
                // The value is clamped because a progress report outside 0..1 would otherwise
                // overfill or underfill the bar.
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = EduColors.primary, trackColor = EduColors.surfaceMuted,
                )
                // The percentage truncates rather than rounds: a progress of 0.456 shows "45 %".
                Text("Téléchargement… ${(progress * 100).toInt()} %", color = EduColors.textSecondary, fontSize = 12.sp)
            }
            UpdatePhase.NEED_PERMISSION -> {
                Text("Autorisez « l'installation d'applications inconnues » pour cette app, puis revenez et relancez la mise à jour.",
                    color = EduColors.textSecondary, fontSize = 13.sp)
                EduPrimaryButton("Ouvrir les réglages d'autorisation", { installer.openInstallPermissionSettings() })
                // This only returns to PROMPT; the user must tap update again, and startDownload
                // then re-checks canInstall.
                TextButton(onClick = { phase = UpdatePhase.PROMPT }) { Text("J'ai autorisé, réessayer") }
            }
            UpdatePhase.ERROR -> {
                Text(errorMsg.ifBlank { "Échec de la mise à jour." }, color = EduColors.red, fontSize = 13.sp)
                // A retry reruns the whole startDownload, including the permission check and the
                // reset of progress.
                EduPrimaryButton("Réessayer", { startDownload() })
            }
            UpdatePhase.PROMPT -> {
                EduPrimaryButton("Mettre à jour maintenant", { startDownload() })
            }
        }

        // "Plus tard" is hidden while downloading, so this button is not available in the middle
        // of a transfer.
        if (showSnooze && phase != UpdatePhase.DOWNLOADING) {
            TextButton(onClick = onSnooze) { Text("Plus tard", color = EduColors.textMuted) }
        }
    }
}

/**
 * The size is truncated to one decimal in units of 1024×1024. For example, 1,572,864 bytes gives
 * 1.5 "Mo", and 1.99 MiB shows as 1.9. Sizes under 1 MiB are shown in whole "Ko", so 524,288 bytes
 * gives 512. Zero or a negative size returns an empty string.
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0) return ""
    val mo = bytes / (1024.0 * 1024.0)
    return if (mo >= 1.0) "${(mo * 10).toLong() / 10.0} Mo" else "${bytes / 1024} Ko"
}
