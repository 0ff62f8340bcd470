/*
 * Renders one class chip for each index of a lazy list, labelled with that class's enrollment
 * count. Tapping a chip writes its option into the shared selectedClass state, which every chip
 * reads to decide which one looks selected.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.components.EduChip

class StudentsByClassChip(
    private val items: List<ClassOption>,
    private val selectedClass: MutableState<ClassOption?>,
    private val enrollments: MutableState<Map<String, Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val option = items[index]
        // A code missing from enrollments counts as zero, so the label ends in "(0)".
        val count = enrollments.value[option.code] ?: 0
        EduChip(
            label = "${option.label} ($count)",
            selected = option.code == selectedClass.value?.code,
            onClick = { selectedClass.value = option },
        )
    }
}
