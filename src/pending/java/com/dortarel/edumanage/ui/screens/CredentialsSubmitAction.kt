/*
 * Wraps the credential form's state holders, API client, preferences and coroutine scope in a
 * callable with no arguments. Each invoke hands the same objects on to submitCredentials. The
 * class keeps no state of its own beyond these references.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.screens.login.AccessRole
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

// File: com/dortarel/edumanage/ui/screens/CredentialsSubmitAction.kt
private class CredentialsSubmitAction(
    private val scope: CoroutineScope, private val identifier: MutableState<String>,
    private val secret: MutableState<String>, private val loading: MutableState<Boolean>,
    private val error: MutableState<String>, private val api: EduApiClient, private val prefs: AppPreferences,
    private val recognizedEvaluator: MutableState<Boolean>,
    private val recognized: MutableState<Pair<AccessRole, String>?>,
    private val pendingPoll: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed instead of their values. This lets submitCredentials
        // read the identifier and secret as they are at click time, and lets it write loading,
        // error, recognized and pendingPoll.
        submitCredentials(scope, identifier, secret, loading, error, api, prefs, recognizedEvaluator, recognized, pendingPoll)
    }
}
