/*
 * Returns the supplied function's content type for the string at the given index.
 */
package com.dortarel.edumanage.ui.screens

private class IncidentItemContentTypeLookup(private val contentType: Function1<String, Any?>, private val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
