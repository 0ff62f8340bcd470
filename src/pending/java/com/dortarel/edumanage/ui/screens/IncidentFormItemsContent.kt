/*
 * Renders one chip per severity option in a lazy list. A chip is selected when its value equals
 * the shared gravite state, and its click handler is a GraviteChipClick built from that value and
 * state.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortarel.edumanage.ui.components.EduChip

private class IncidentFormItemsContent(private val items: List<Pair<Int, String>>, private val gravite: MutableState<Int>) {
    @Composable
    operator fun invoke(`$this$items`: LazyItemScope, index: Int) {
        val (value, label) = items[index]
        val on = value == gravite.value
        // Keyed on value, the handler object survives recomposition and is only rebuilt when this
        // row's value changes.
        val setGravite = remember(value) { GraviteChipClick(value, gravite) }
        EduChip(label = label, selected = on, onClick = setGravite, accent = graviteColor(value))
    }
}
