/*
 * Turns a key function of index and item into a function of index alone.
 */
package com.dortarel.edumanage.ui.screens.evaluator

class ItemKeyLambda<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
