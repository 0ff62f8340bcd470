/*
 * Counts how many of the response's articles appear in the read set. It then passes that count and
 * an animated read ratio to EngagementReadingProgressContent inside a padded card.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EngagementArticlesResponse
import com.dortarel.edumanage.ui.components.EduCard

@Composable
internal fun LazyItemScope.EngagementReadingSection(
    response: EngagementArticlesResponse,
    readTracked: MutableState<Set<Int>>
) {
    // Coerced to at least 1 so an empty article list divides by 1, giving a ratio of 0 instead of
    // NaN from 0 / 0.
    val total = response.articles.size.coerceAtLeast(1)
    // Matching is by article id, so ids in readTracked that match no current article are ignored.
    // For example, 2 of 5 matched gives a target of 0.4, reached over 700 ms.
    val read = response.articles.count { it.id in readTracked.value }
    val ratio = animateFloatAsState(
        targetValue = read.toFloat() / total,
        animationSpec = tween(700),
        label = "lu"
    )
    EduCard(contentPadding = PaddingValues(14.dp)) {
        EngagementReadingProgressContent(ratio, read, response)
    }
}
