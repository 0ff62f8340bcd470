/*
 * Shows a button with the loaded and total book counts, and fetches the next catalogue page for
 * the current query. A result marked available advances the shared page counter and appends its
 * rows to the shared book list.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibraryBook
import com.dortarel.edumanage.ui.components.EduSecondaryButton

internal class LoadMoreItem(
    private val api: EduApiClient,
    private val page: MutableState<Int>,
    private val books: MutableState<List<LibraryBook>>,
    private val total: MutableState<Int>,
    private val query: MutableState<String>
) {

    @Composable
    fun invoke(p1: LazyItemScope) {
        EduSecondaryButton(text = "Charger plus (${books.value.size}/${total.value})", onClick = {})
        // Fetches the next page each time the number of loaded books changes
        LaunchedEffect(books.value.size) {
            // Appending rows changes the size key and restarts this effect, so loading continues
            // until a result is unavailable, the call fails, or a page adds no rows.
            api.libraryCatalogue(query.value, page.value + 1).getOrNull()?.let { next ->
                if (next.available) {
                    page.value += 1
                    books.value += next.rows
                }
            }
        }
    }
}
