package com.dortarel.edumanage.ui.screens.system

import kotlin.jvm.internal.Lambda

// Maps an item index to the key of the item at that position.
class ItemsKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Index must lie within items; the key is recomputed on every call.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
