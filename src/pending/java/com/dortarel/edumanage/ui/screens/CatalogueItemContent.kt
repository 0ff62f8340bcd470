/*
 * Renders one catalogue row by looking up the book at the given index in the captured list and
 * passing it to BookRow.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.LibraryBook

/**
 * Internal helper view: one catalogue book row.
 */
class CatalogueItemContent(
    private val items: List<LibraryBook>
) {

    @Composable
    fun invoke(p1: LazyItemScope, p2: Int) {
        val book = items[p2]
        BookRow(book)
    }
}
