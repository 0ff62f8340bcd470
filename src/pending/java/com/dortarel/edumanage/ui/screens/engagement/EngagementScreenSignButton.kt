/*
 * Draws a text button that submits the engagement signature. A click sets signing to true and
 * launches a coroutine in the given scope. That coroutine calls engagementSign with the loaded
 * status's matricule and the typed parent name, and on success calls reload, which refreshes
 * articles and status through the shared loading and error states. Whatever the outcome, the busy
 * flag is then cleared and the dialog flag is set to false.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.data.network.EngagementStatusResponse

private class EngagementScreenSignButton(
    val scope: CoroutineScope,
    val api: EduApiClient,
    val child: String,
    val role: String,
    val signing: MutableState<Boolean>,
    val status: MutableState<EngagementStatusResponse?>,
    val parentName: MutableState<String>,
    val loading: MutableState<Boolean>,
    val articles: MutableState<EngagementArticlesResponse?>,
    val error: MutableState<String?>,
    val showSignDialog: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The click handler is only rebuilt when the scope, the client or the child changes.
        val onClick: () -> Unit =
            remember(scope, api, child) {
                {
                    signing.value = true
                    // The status and parent name are read when the coroutine runs rather than when
                    // the handler is remembered, so the name typed just before the click is the
                    // one sent.
                    scope.launch {
                        val r =
                            api.engagementSign(
                                status.value?.matricule ?: "",
                                parentName.value,
                            )
                        if (r.isSuccess) {
                            reload(
                                scope,
                                loading,
                                api,
                                child,
                                articles,
                                status,
                                error,
                            )
                        }
                        // This sets error only when the request failed, to the exception's
                        // message; after a success, error is left to reload.
                        r.exceptionOrNull()?.let { error.value = it.message }
                        // Both flags are reset on success and on failure, so signing stays true
                        // only while the request is in flight.
                        signing.value = false
                        showSignDialog.value = false
                    }
                }
            }
        TextButton(
            onClick = onClick,
            enabled = role != "parent" || parentName.value.isNotBlank(),
            content = ComposableSingletonsEngagementScreenKt.lambda452471608,
        )
    }
}
