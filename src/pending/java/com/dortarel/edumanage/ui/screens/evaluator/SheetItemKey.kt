/*
 * Builds a lazy-list key from an index by passing it and its item to the given key function.
 */
package com.dortarel.edumanage.ui.screens.evaluator

/** Item key for the indexed student list: hands each index and its item to the caller's key function. */
class SheetItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
