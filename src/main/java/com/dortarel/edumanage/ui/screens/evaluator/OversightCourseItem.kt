/*
 * Draws one course row as a card with no click handler, passing its list position unchanged, so
 * row 0 passes 0 as the card index.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.EvaCourseProgress

internal class OversightCourseItem(
    private val items: List<EvaCourseProgress>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        AdminCard(index = index) {
            CourseCardContent(c)
        }
    }
}
