/*
 * Maps a list index to a key by passing items[index] to key.
 */
package com.dortarel.edumanage.ui.screens

private class IncidentFormItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(p1: Int): Any =
        key(items[p1])
}
