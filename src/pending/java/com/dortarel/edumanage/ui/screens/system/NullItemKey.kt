/*
 * A single shared key function that ignores its argument and always returns null.
 */
package com.dortarel.edumanage.ui.screens.system

internal object NullItemKey : Function1<Any, Any?> {
    override operator fun invoke(value: Any): Any? = null
}
