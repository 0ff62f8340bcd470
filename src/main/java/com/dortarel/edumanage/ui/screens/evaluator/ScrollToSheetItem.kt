/*
 * Suspends until the list has finished animating to a sheet row, so it must be called from a
 * coroutine.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyListState

// List positions are offset by two from the row index.
internal suspend fun scrollToSheetItem(list: LazyListState, index: Int) {
    list.animateScrollToItem(index + 2)
}
