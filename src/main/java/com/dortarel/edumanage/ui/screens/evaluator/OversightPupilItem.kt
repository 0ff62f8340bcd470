/*
 * Draws one pupil row as a card with no click handler, shifting its index by the number of courses
 * in detail.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.EvaClassDetail
import com.dortarel.edumanage.data.network.EvaPupil

internal class OversightPupilItem(
    private val items: List<EvaPupil>,
    private val detail: EvaClassDetail
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // With three courses, pupil row 0 passes 3, so the numbering continues past
        // detail.courses.size.
        AdminCard(index = index + detail.courses.size) {
            PupilCardContent(p)
        }
    }
}
