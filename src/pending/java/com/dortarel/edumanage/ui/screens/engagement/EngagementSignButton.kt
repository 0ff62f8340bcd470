/*
 * Confirms a signature from the sign dialog. It sends the matricule from the current status
 * together with the typed parent name, reloads the engagement data on success, and then closes the
 * dialog. The signing flag is set before the coroutine starts and cleared once the call returns,
 * so callers can show progress.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.data.network.EngagementStatusResponse
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
internal fun EngagementSignButton(
    scope: CoroutineScope,
    api: EduApiClient,
    role: String,
    signing: MutableState<Boolean>,
    status: MutableState<EngagementStatusResponse?>,
    parentName: MutableState<String>,
    loading: MutableState<Boolean>,
    articles: MutableState<EngagementArticlesResponse>,
    error: MutableState<String?>,
    showSignDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            signing.value = true
            scope.launch {
                // If status has not loaded, the matricule sent is an empty string.
                val res =
                    api.engagementSign(
                        status.value?.matricule.orEmpty(),
                        parentName.value,
                    )
                // The data is reloaded only after a successful call, so the hero and status pick
                // up the new signature.
                if (res.isSuccess) {
                    reloadEngagement(scope, loading, api, articles, status, error)
                }
                // A failure's message goes into error. The steps below run on both outcomes, so
                // the dialog closes even after a failed call.
                res.exceptionOrNull()?.let { error.value = it.message }
                signing.value = false
                showSignDialog.value = false
            }
        },
        // Un parent doit saisir son nom avant de pouvoir signer.
        enabled = role != "parent" || parentName.value.isNotBlank(),
        content = { Text("Signer", color = EduColors.primary) },
    )
}
