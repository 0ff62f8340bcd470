/*
 * Draws one review row as a card that cannot be clicked; its index is shifted by three, so row 0
 * passes 3.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.EvaReview

internal class OversightReviewItem(
    private val items: List<EvaReview>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        ReviewCard(r, index = index + 3, onClick = null)
    }
}
