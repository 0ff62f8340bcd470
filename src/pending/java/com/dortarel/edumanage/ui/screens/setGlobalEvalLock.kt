/*
 * Opens or closes entry for every period with one global API call, then hands the same scope and
 * states to refreshLock.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalLockResponse
import com.dortarel.edumanage.data.repository.Period

import kotlinx.coroutines.CoroutineScope

/** Ouvre/ferme la saisie pour TOUTES les périodes d’un coup. */
private suspend fun setGlobalEvalLock(
    api: EduApiClient, open: Boolean,
    scope: CoroutineScope, activePeriod: MutableState<Period?>,
    evalLock: MutableState<EvalLockResponse?>, lockBusy: MutableState<Boolean>,
) {
    // Unlike setEvalLock, no period is sent here; refreshLock runs after the call whatever its
    // result.
    api.evalLockSetGlobal(open); refreshLock(scope, api, activePeriod, evalLock, lockBusy)
}
