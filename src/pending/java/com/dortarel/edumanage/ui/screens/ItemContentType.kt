/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package com.dortarel.edumanage.ui.screens

class ItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
