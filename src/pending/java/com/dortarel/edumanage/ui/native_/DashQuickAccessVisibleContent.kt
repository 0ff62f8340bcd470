/*
 * Shows the panel of the menu section that is open, inside an animated-visibility scope, and shows
 * nothing while opened is null. Going back clears the shared openSection state.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.MenuNode

private class DashQuickAccessVisibleContent(
    private val opened: MenuNode?,
    private val sections: List<MenuNode>,
    private val leaves: List<MenuLeaf>,
    private val openSection: MutableState<String?>,
    private val onMenuEntry: (MenuNode) -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
    opened?.let { s ->
        val idx = sections.indexOf(s)
        SectionPanel(
            section = s,
            index = idx,
            leaves = leaves,
            onBack = remember(openSection) { { openSection.value = null } },
            onMenuEntry = onMenuEntry,
        )
    }
    }

}
