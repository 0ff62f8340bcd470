/*
 * Click handler that stores one fixed severity code into the shared state each time it is invoked.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState

private class GraviteSelectAction(private val code: Int, private val gravite: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        gravite.value = (code)
    }
}
