/*
 * Turns an (index, item) key function into an index-only one by reading items[index] before it
 * calls the function.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import com.dortarel.edumanage.data.network.EvaClassProgress

private class OversightProgressKey(
    private val key: (Int, EvaClassProgress) -> Any,
    private val items: List<EvaClassProgress>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
