/*
 * Converts a per-pair key function into an index-based key lookup over items.
 */
package com.dortarel.edumanage.ui.screens

private class MethodItemKey(
    private val key: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? = key(
        items[index]
    )
}
