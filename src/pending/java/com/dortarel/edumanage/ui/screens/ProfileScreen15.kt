/*
 * Builds the update card by placing ProfileScreen15_1 inside a NativeCard, then shows the status
 * text below it. The card content receives the same scope, service, version data and state
 * holders, so writes it makes to those holders reach this function.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.update.AppUpdateInfo
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import kotlinx.coroutines.CoroutineScope

/** Carte de mise à jour de l'application, suivie du message d'état s'il y en a un. */
@Composable
internal fun ColumnScope.ProfileScreen15(
    scope: CoroutineScope,
    updateService: AppUpdateService,
    currentVersion: String,
    currentBuild: Long,
    checkingUpdate: MutableState<Boolean>,
    status: MutableState<String?>,
    manualUpdate: MutableState<AppUpdateInfo?>
) {
    NativeCard {
        ProfileScreen15_1(scope, updateService, currentVersion, currentBuild, checkingUpdate, status, manualUpdate)
    }
    // This composable reads status.value, so a write to status recomposes it and shows the notice;
    // null shows nothing.
    status.value?.let { NativeNotice(it) }
}
