/*
 * Gives every list position a null content type, throwing first if the index is out of range.
 */
package com.dortarel.edumanage.ui.screens.evaluator

/**
 * Content type provider that checks the index against [items] and reports no content type.
 */
class NullItemKey<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
