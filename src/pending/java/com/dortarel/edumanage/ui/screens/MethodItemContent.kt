/*
 * Renders one payment-method chip in a lazy list, where items holds (value, label) pairs and
 * methodeState holds the chosen value.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.ui.components.EduChip

private class MethodItemContent(
    private val items: List<Pair<String, String>>,
    private val methodeState: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        i: Int,
    ) {
        // The first element is the value stored in and compared with methodeState. The second is
        // used only as the visible label.
        val (value, label) = items[i]
        EduChip(
            label = label,
            selected = value == methodeState.value,
            onClick = { methodeState.value = value },
        )
    }
}
