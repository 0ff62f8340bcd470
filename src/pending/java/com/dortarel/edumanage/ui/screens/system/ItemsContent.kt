/*
 * Draws one selectable chip per lazy-list index from the role list; every chip compares against
 * the shared formRole, so tapping one writes its role there and moves the selection.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

class ItemsContent(private val items: List<String>, private val formRole: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {

        // index must lie within items, or this lookup throws.
        val role = items[index]
        EduChip(
            label = role,
            selected = formRole.value == role,
            onClick = remember(role) {
                {
                    formRole.value = role
                }
            },
            accent = EduColors.Primary
        )
    }
}
