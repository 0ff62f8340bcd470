/*
 * Holds an EvaLinks value so that a lazy list item can render its publicLink through
 * PublicLinkCard.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.EvaLinks

internal class LinkCardItem(private val links: EvaLinks) {
    @Composable operator fun invoke(scope: LazyItemScope) { PublicLinkCard(links.publicLink) }
}
