/*
 * Renders the header row for the regulation articles, showing how many articles the response
 * holds.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.ui.components.EduSectionTitle

private class EngagementArticlesTitleItem(
    private val response: EngagementArticlesResponse,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The action text is the size of the article list, so 12 articles show "12" and an empty
        // list shows "0".
        EduSectionTitle(
            title = "Articles du règlement",
            action = "${response.articles.size}",
        )
    }
}
