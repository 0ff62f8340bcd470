/*
 * Turns an (index, item) key function into an index-only one by looking up the item.
 */
package com.dortarel.edumanage.ui.screens.evaluator

class JournalItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
