package com.dortarel.edumanage.ui.screens.system

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Each pair is (filter value, chip label), and index must be valid for items.
 */
internal class RoleFilterItemContent(
    private val items: List<Pair<String, String>>,
    private val roleFilter: MutableState<String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
                val (value, label) = items[index]
                // A chip is selected only when roleFilter equals its value exactly. With distinct
                // values, at most one chip shows as selected.
                EduChip(
                    label = label,
                    selected = roleFilter.value == value,
                        onClick = RoleFilterClick(value, roleFilter),
                    accent = EduColors.indigo
                )
    }
}
