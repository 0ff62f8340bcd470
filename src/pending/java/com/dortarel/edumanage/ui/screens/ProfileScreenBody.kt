/*
 * Lays out the profile screen body as two cards. The first is an update card built from the update
 * service, the version and build numbers, and the preferences. The second is a sections card
 * driven by the shared section state. Any status message appears as a notice between the two
 * cards.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.update.AppUpdateInfo
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeNotice
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ProfileScreenBody(
    scope: CoroutineScope,
    updateService: AppUpdateService,
    currentVersion: String,
    currentBuild: Long,
    prefs: AppPreferences,
    checkingUpdate: MutableState<Boolean>,
    status: MutableState<String?>,
    manualUpdate: MutableState<AppUpdateInfo?>,
    section: MutableState<String?>,
) {
    // The card content is built from the caller's coroutine scope, so its actions run in that
    // scope.
    val updateCard = scope.profileScreenUpdateCard(updateService, currentVersion, currentBuild, prefs, checkingUpdate, status, manualUpdate)
    NativeCard { updateCard() }
    // Reading status.value here makes the body recompose when the status changes, and a null
    // status hides the notice.
    val currentStatus = status.value
    if (currentStatus != null) {
        NativeNotice(currentStatus)
    }
    val sections = profileScreenSections(section)
    NativeCard { sections() }
}
