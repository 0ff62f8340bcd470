/*
 * Holds the header's who, withType and color values so a lazy list item can draw ThreadHeader from
 * them.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The thread header shown at the top of the message list. */
private class ThreadHeaderItem(
    private val who: String,
    private val withType: String,
    private val color: Color,
) {
    /**
     * Called as a LazyItemScope extension, so it runs only inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() = ThreadHeader(who, withType, color)
}
