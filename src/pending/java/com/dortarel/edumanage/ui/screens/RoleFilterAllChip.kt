/*
 * Shows the "Tous" role filter chip, which is highlighted while the shared filter state reads
 * "all" and sets the filter back to "all" when tapped.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
private fun LazyItemScope.RoleFilterAllChip(roleFilter: MutableState<String>) {
    // Selection is read through roleFilterValue rather than from the state directly, so it follows
    // that helper.
    val selected = roleFilterValue(roleFilter) == "all"
    EduChip(
        label = "Tous",
        selected = selected,
        onClick = { setRoleFilter(roleFilter, "all") },
        color = EduColors.indigo
    )
}
