/*
 * Returns the supplied key function's result for the string at the given index.
 */
package com.dortarel.edumanage.ui.screens

private class IncidentItemKeyLookup(private val key: Function1<String, Any>, private val items: List<String>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
