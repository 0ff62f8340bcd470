/*
 * Adapts a two-argument room key function into the index-only key function a lazy list expects.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaluatorRoom

internal class RoomsListKey(
    private val key: (Int, EvaluatorRoom) -> Any,
    private val items: List<EvaluatorRoom>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
