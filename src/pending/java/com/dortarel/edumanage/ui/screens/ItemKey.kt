/*
 * Maps a list index to a non-null key by applying key to items[index].
 */
package com.dortarel.edumanage.ui.screens

class ItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
