/*
 * Renders one class chip per lazy-list index, reading shared enrollment counts and selection
 * state, and writes the tapped option back into the selection.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.components.EduChip

// Item content for the class list: a chip showing the class label and its enrollment count.
private class UniqueItemsItem(
    private val items: List<ClassOption>,
    private val selectedClassState: androidx.compose.runtime.MutableState<ClassOption?>,
    private val enrollmentsState: androidx.compose.runtime.MutableState<Map<String, Int>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val option = items[index]
        // A code missing from the map shows zero, so label "Math" becomes "Math (0)".
        val chipLabel = "${option.label} (${enrollmentsState.value[option.code] ?: 0})"
        // Selection matches by code, not by instance.
        EduChip(
            text = chipLabel,
            selected = option.code == selectedClassState.value?.code,
            onClick = { selectedClassState.value = option }
        )
    }
}
