/*
 * Emits one lazy-list chip per class; a chip shows as selected when the shared filter holds its
 * string, and clicking it writes that string in.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.theme.EduColors

internal fun LazyListScope.TeachersDirectoryClassChip(
    classes: List<String>,
    classFilter: MutableState<String>,
) {
    items(classes) { cls ->
        val label = if (cls == "all") "Toutes classes" else cls
        val selected = classFilter.value == cls
        val onClick = remember(cls) { { classFilter.value = cls } }
        EduChip(label, selected, onClick, EduColors.Indigo)
    }
}
