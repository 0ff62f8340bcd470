/*
 * Maps a list index to the content type of the element at that index.
 */
package com.dortarel.edumanage.ui.screens.system

internal class ItemContentTypeLambda(
    private val type: (Any?) -> Any?,
    private val list: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(idx: Int): Any? = type(list[idx])
}
