/*
 * Draws one class-progress row of a lazy list as a clickable card, taking the entry from the list
 * by index and handing the shared room state to its click handler.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.EvaClassProgress

internal class OversightProgressItem(
    private val items: List<EvaClassProgress>,
    private val room: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // remember is keyed on p, so the handler is rebuilt only when this row's entry changes;
        // all rows share the same room state.
        val onClick = remember(p) { ProgressClick(p, room) }
        AdminCard(index = index + 2, onClick = onClick) {
            ProgressCardContent(p)
        }
    }
}
