/*
 * Wraps a navigation stack in a no-argument function object that forwards each call to
 * evaluatorSpacePop.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.snapshots.SnapshotStateList

/** `pop()` (retour arrière) sur la pile de navigation. */
internal class EvalStackPop(private val stack: SnapshotStateList<EvalNav>) : () -> Unit {
    override fun invoke() {
        evaluatorSpacePop(stack)
    }
}
