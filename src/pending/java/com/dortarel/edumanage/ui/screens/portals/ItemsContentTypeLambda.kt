/*
 * Like the key adapter, but the result may be null; an out-of-range index throws from List.get.
 */
package com.dortarel.edumanage.ui.screens.portals

private class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
