/*
 * Renders one lazy-list row as an expandable article card. Each tap either collapses or expands
 * it. The row reads and writes two sets of article ids held in shared MutableState: one for cards
 * now expanded and one for articles already reported as read. When a student or parent opens an
 * article, the read is reported through a coroutine on the given scope.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EngagementArticleDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EngagementArticleItem(
    private val items: List<*>,
    private val isStudentOrParent: Boolean,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val expanded: MutableState<Set<Int>>,
    private val readTracked: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The item at this index must be an EngagementArticleDto, or the cast throws.
        val article = items[index] as EngagementArticleDto
        val isExpanded = expanded.value.contains(article.id)

        ArticleCard(
            article = article,
            expanded = isExpanded,
            onToggle = {
                expanded.value = if (expanded.value.contains(article.id)) {
                    // Collapsing leaves readTracked untouched, so opening the card again sends no
                    // second report.
                    expanded.value - article.id
                } else {
                    // Report the first opening of an article by a student or parent
                    if (isStudentOrParent && !readTracked.value.contains(article.id)) {
                        // The id is marked before the call is launched, so a quick second tap does
                        // not report twice, whatever the request's outcome.
                        readTracked.value = readTracked.value + article.id
                        scope.launch { api.engagementTrackRead(article.id) }
                    }
                    expanded.value + article.id
                }
            },
        )
    }
}
