/*
 * Shows an icon button placed in a row that reloads the engagement data. A click hands the shared
 * loading, articles, status and error states to reload, along with the current scope, client and
 * child. The button itself holds no state, and whatever reload writes appears wherever those
 * states are read.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.data.network.EngagementStatusResponse

private class EngagementScreenRefreshButton(
    val scope: CoroutineScope,
    val api: EduApiClient,
    val child: String,
    val loading: MutableState<Boolean>,
    val articles: MutableState<EngagementArticlesResponse?>,
    val status: MutableState<EngagementStatusResponse?>,
    val error: MutableState<String?>,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The handler is remembered by scope, api and child, so recompositions reuse it. When the
        // child changes, a new handler is built that reloads that child.
        val onClick: () -> Unit =
            remember(scope, api, child) {
                {
                    reload(scope, loading, api, child, articles, status, error)
                }
            }
        IconButton(
            onClick = onClick,
            content = ComposableSingletonsEngagementScreenKt.lambda1718631136,
        )
    }
}
