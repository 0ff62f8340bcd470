/*
 * Renders the evaluator's links page from state objects the caller owns, so toast, load result,
 * reload count and pending confirmation outlive this composable. It shows any pending toast, then
 * hands the load result to Loaded. When data is present, a lazy list shows an optional public-link
 * header, an empty-list message and one numbered admin card per link.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EvaActionResult
import com.dortarel.edumanage.data.network.EvaLink
import com.dortarel.edumanage.data.network.EvaLinks
import com.dortarel.edumanage.ui.native_.NativePalette

@Composable
internal fun ColumnScope.LinksPageContent(
    toastState: MutableState<Pair<String, Boolean>?>,
    loadState: MutableState<Result<EvaLinks>?>,
    reloadState: MutableIntState,
    runner: Runner,
    onSecret: (EvaActionResult) -> Unit,
    confirmState: MutableState<Pair<EvaLink, String>?>,
) {
    // Delegating with by makes the dismiss callback's null assignment write straight back into
    // toastState.
    var toast by toastState
    Toast(toast) { toast = null }
    val result by loadState
    // Retry only increments reloadState; a fresh load depends on the caller observing that
    // counter.
    Loaded(result, { reloadState.intValue++ }) { data ->
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A blank publicLink skips the header, so an empty list can show only the message.
            if (data.publicLink.isNotBlank()) {
                item {
                    LinkCardItem(data)(this)
                }
            }
            if (data.links.isEmpty()) {
                item {
                    EmptyLinksMessage()
                }
            }
            // Keys must be unique ids, because LazyColumn rejects duplicate keys; i + 1 numbers
            // cards from 1, so the third link shows 3.
            itemsIndexed(data.links, key = { _, l -> l.id }) { i, l ->
                // Links that can no longer be used get a line-coloured ring
                AdminCard(i + 1, if (l.usable) null else NativePalette.line) {
                    LinkCardContent(l, runner, onSecret, confirmState)
                }
            }
        }
    }
}
