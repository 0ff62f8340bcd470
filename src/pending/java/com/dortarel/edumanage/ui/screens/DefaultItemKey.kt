/*
 * A function object that ignores its item and always returns null.
 */
package com.dortarel.edumanage.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
