/*
 * Binds one Pending to the retry callback as a no-argument action.
 */
package com.dortarel.edumanage.ui.screens.portals

private class RetryPendingAction(
    private val onRetry: (Pending) -> Unit,
    private val pending: Pending,
) : () -> Unit {
    override fun invoke() = onRetry(pending)
}
