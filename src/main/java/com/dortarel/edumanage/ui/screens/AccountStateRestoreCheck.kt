/*
 * Starts a fresh account status check by handing every argument to accountStateScreenCheck, with
 * its final flag fixed to true.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.license.AppLicenseStatusResponse
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.EduApiClient

import kotlin.Pair

/** Relance le contrôle du statut du compte. */
internal suspend fun runAccountStateCheck(
    discreet: Boolean,
    isCentral: Boolean,
    hasLicense: Boolean,
    status: String,
    checking: MutableState<Boolean>,
    result: MutableState<Pair<String, CheckTone>?>,
    lastCheck: MutableState<String?>,
    hub: MutableState<AppLicenseStatusResponse?>,
    restored: MutableState<Boolean>,
    api: EduApiClient,
    license: LicenseManager,
    onRestored: () -> Unit
) {
    // Arguments are reordered for the callee, with status moved behind onRestored. The states are
    // passed as holders, so any value the callee sets is seen by everyone sharing them.
    accountStateScreenCheck(discreet, isCentral, hasLicense, api, onRestored, status, checking,
        restored, result, lastCheck, license, hub, true)
}
