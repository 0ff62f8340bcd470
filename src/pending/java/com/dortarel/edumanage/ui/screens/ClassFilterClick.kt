/*
 * Invoking it sets the shared class filter state to the class name it holds.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

internal class ClassFilterClick(private val cls: String, private val classFilter: MutableState<String>) : () -> Unit {
    override fun invoke() {
        classFilter.value = cls
    }
}
