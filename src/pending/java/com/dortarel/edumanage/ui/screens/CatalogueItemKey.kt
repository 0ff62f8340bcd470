/*
 * Turns a per-book key function into an index-based key by resolving the index against the
 * captured list.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.LibraryBook

class CatalogueItemKey(
    private val key: Function1<LibraryBook, Any>,
    private val items: List<LibraryBook>
) : Function1<Int, Any> {

    override fun invoke(p1: Int): Any = key.invoke(items[p1])

}
