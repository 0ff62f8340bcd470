/*
 * Turns a per-pair content-type function into an index-based one by looking up the pair at that
 * index.
 */
package com.dortarel.edumanage.ui.screens

private class DisciplineItemContentTypeLookup(private val contentType: Function1<Pair<Int, String>, Any?>, private val items: List<Pair<Int, String>>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
