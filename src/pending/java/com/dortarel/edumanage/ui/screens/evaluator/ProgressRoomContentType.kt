/*
 * Reads the item at an index, then always reports null.
 */
package com.dortarel.edumanage.ui.screens.evaluator

private class ProgressRoomContentType(private val items: List<Any>) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
