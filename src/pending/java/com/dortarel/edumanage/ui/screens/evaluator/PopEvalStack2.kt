/*
 * Adapts pop(stack) into a no-argument callback that holds the EvalNav stack it acts on.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.runtime.snapshots.SnapshotStateList

private class PopEvalStack2(private val stack: SnapshotStateList<EvalNav>) : (() -> Unit) {
    override fun invoke() { pop(stack) }
}
