/*
 * Turns a per-item key selector into an index lookup through key(items[index]).
 */
package com.dortarel.edumanage.ui.screens.portals

private class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
