/*
 * Adds one selectable chip per role to a lazy list, driven by a shared role-filter state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

/* ─── Role filter chips ───────────────────────────────────────────────── */

private fun LazyListScope.roleFilterChips(roles: List<String>, roleFilter: MutableState<String>) {
    // Each chip reads roleFilter to mark itself selected and writes its own role on click, so
    // equal roles highlight together.
    items(roles) { role ->
        EduChip(
            text = roleLabelFr(role),
            selected = roleFilter.value == role,
            onClick = { roleFilter.value = role },
            accent = EduColors.Indigo,
        )
    }
}
