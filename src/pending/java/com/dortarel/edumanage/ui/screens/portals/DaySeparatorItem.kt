/*
 * Wraps one day label as a lazy list item that draws DaySeparator.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** A separator between messages of different days. */
private class DaySeparatorItem(
    private val day: String,
) {
    /**
     * Needs a LazyItemScope receiver, so only a lazy list can call it.
     */
    @Composable
    operator fun LazyItemScope.invoke() = DaySeparator(day)
}
