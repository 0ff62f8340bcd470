package com.dortarel.edumanage.ui.screens.system

import kotlin.jvm.internal.Lambda

// Maps an item index to the content type of the item at that position.
class ItemsContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Index must lie within items; the type is recomputed on every call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
