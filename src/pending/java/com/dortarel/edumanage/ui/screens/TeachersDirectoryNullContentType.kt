/*
 * Content-type function that returns null for any item, ignoring its argument.
 */
package com.dortarel.edumanage.ui.screens

internal object TeachersDirectoryNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
