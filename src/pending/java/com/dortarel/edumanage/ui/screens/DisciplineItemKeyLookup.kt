/*
 * Turns a per-pair key function into an index-based one; an index outside items throws.
 */
package com.dortarel.edumanage.ui.screens

private class DisciplineItemKeyLookup(private val key: Function1<Pair<Int, String>, Any>, private val items: List<Pair<Int, String>>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
