/*
 * Maps a list index to a content type by passing items[index] to contentType.
 */
package com.dortarel.edumanage.ui.screens

private class IncidentFormItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
