/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dortarel.edumanage.ui.screens

private object DisciplineNoContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
