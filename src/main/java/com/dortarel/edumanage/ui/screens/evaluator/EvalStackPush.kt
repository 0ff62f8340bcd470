/*
 * Wraps a navigation stack in a function object, so each call forwards its destination to
 * evaluatorSpacePush.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Empile une nouvelle destination sur la pile de navigation. */
internal class EvalStackPush(private val stack: SnapshotStateList<EvalNav>) : (EvalNav) -> Unit {
    override fun invoke(dest: EvalNav) {
        evaluatorSpacePush(stack, dest)
    }
}
