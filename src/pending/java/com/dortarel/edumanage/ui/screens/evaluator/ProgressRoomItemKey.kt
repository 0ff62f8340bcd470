/*
 * Looks up the item at an index and passes both to key.
 */
package com.dortarel.edumanage.ui.screens.evaluator

private class ProgressRoomItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
