/*
 * Holds a shared logout counter for observers.
 */
package com.dortarel.edumanage.ui.native_

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide session signals. Each call to [requestLogout] bumps the
 * logout request counter.
 */
object SessionActions {
    /**
     * Because StateFlow skips equal values, each increment emits a new value.
     */
    val logoutRequests = MutableStateFlow(0)

    fun requestLogout() { logoutRequests.value++ }
}
