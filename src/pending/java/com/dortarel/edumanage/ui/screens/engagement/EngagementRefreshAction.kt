/*
 * Places a refresh icon among a row's actions, such as a top bar. Tapping it runs reloadEngagement
 * with the caller's scope, API client and state holders, so the list, status and error refresh in
 * place.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.data.network.EngagementStatusResponse

@Composable
internal fun RowScope.EngagementRefreshAction(
    scope: CoroutineScope,
    api: EduApiClient,
    loading: MutableState<Boolean>,
    articles: MutableState<EngagementArticlesResponse>,
    status: MutableState<EngagementStatusResponse?>,
    error: MutableState<String?>,
) {
    // The button does not read loading, so it stays enabled while a reload is already running.
    IconButton(
        onClick = {
            reloadEngagement(scope, loading, api, articles, status, error)
        },
        content = { Icon(Icons.Default.Refresh, contentDescription = "Actualiser") },
    )
}
