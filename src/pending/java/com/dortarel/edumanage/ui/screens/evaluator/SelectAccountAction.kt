/*
 * No-argument callback that marks its captured account as selected.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EvaAccount

private class SelectAccountAction(
    private val account: EvaAccount,
    private val selected: MutableState<EvaAccount?>,
) : Function0<Unit> {
    override fun invoke() {
        // Replaces any earlier selection in the shared state.
        selected.value = account
    }
}
