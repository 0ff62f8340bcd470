/*
 * Turns a per-item key function into a non-null key lookup by index.
 */
package com.dortarel.edumanage.ui.screens

internal class TeachersDirectoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
