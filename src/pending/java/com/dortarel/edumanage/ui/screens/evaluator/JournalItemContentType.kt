/*
 * Reports a null content type for every index in items.
 */
package com.dortarel.edumanage.ui.screens.evaluator

class JournalItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
