/*
 * Gives every index of the item list a null content type.
 */
package com.dortarel.edumanage.ui.screens.evaluator

class ItemContentTypeLambda<T>(private val items: List<T>) : (Int) -> Any? {
    // The item is only read; no content type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
