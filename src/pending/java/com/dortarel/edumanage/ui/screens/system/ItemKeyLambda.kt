/*
 * Turns a list index into the key computed from the element stored there.
 */
package com.dortarel.edumanage.ui.screens.system

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val list: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(idx: Int): Any = key(list[idx])
}
