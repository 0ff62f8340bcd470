/*
 * Draws the pending entry at a given index as a PendingBubble with its own retry action.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PendingItemsContent(
    private val items: List<Pending>,
    private val onRetry: (Pending) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val pending = items[index]
        // Keyed on both onRetry and pending, so a new action object is made only when either one
        // changes.
        val retry = remember(onRetry, pending) { RetryPendingAction(onRetry, pending) }
        PendingBubble(pending, retry)
    }
}
