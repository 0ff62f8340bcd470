/*
 * Gives every row a null content type; reading the item first makes an out-of-range index throw.
 */
package com.dortarel.edumanage.ui.screens.evaluator

/** Content type for the indexed student list: every row shares the same (null) content type. */
class SheetItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
