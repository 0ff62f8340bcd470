/*
 * Opens or closes entry for the period named in the given lock response, then passes the same
 * scope and states to refreshLock.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalLockResponse
import com.dortarel.edumanage.data.repository.Period

import kotlinx.coroutines.CoroutineScope

/** Ouvre/ferme la saisie pour UNE période (active). */
private suspend fun setEvalLock(
    api: EduApiClient, lock: EvalLockResponse, open: Boolean,
    scope: CoroutineScope, activePeriod: MutableState<Period?>,
    evalLock: MutableState<EvalLockResponse?>, lockBusy: MutableState<Boolean>,
) {
    // refreshLock runs once evalLockSet returns, whatever its result.
    api.evalLockSet(lock.periode, open); refreshLock(scope, api, activePeriod, evalLock, lockBusy)
}
