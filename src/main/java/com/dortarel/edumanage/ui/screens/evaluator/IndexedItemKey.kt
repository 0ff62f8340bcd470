/*
 * Adapts an index-and-item key function to the index-only key lambda that lazy lists expect.
 */
package com.dortarel.edumanage.ui.screens.evaluator

/**
 * Item key provider for an indexed lazy list: passes each index and its item to [key].
 */
class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
