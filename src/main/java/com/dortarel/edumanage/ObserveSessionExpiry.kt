package com.dortarel.edumanage

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.SessionEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Écoute les expirations de session émises par [SessionEvents] et ramène l'utilisateur au login.
 */
internal suspend fun observeSessionExpiry(
    scope: CoroutineScope, route: MutableState<Route>,
) {
    // Suspends for as long as the flow is collected; each expiry sends the user back to LOGIN.
    SessionEvents.expired.collect {
        scope.launch {
            route.value = Route.LOGIN
        }
    }
}
