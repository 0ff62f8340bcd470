/*
 * Drives the item step of the loan desk from shared mutable states, switching on whether an item
 * is selected. With no item, it shows a search-and-scan row bound to the query state, a no-match
 * notice, and up to eight result rows. Tapping a row makes it the selected item and clears both
 * the results and the query. With an item selected, it shows that item's card, whose close button
 * clears only the item. The scan button marks the item as the scan target before calling scan, so
 * the target is already set when scan runs.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.LoanDeskItem
import com.dortarel.edumanage.ui.native_.NativeIcon
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativePalette

/** Item step of the loan desk: manual search + scanner, or the selected item's card. */
internal class ItemSearchSection(
    private val scan: () -> Unit,
    private val itemState: MutableState<LoanDeskItem?>,
    private val itemQueryState: MutableState<String>,
    private val scanTargetState: MutableState<ScanTarget?>,
    private val itemResultsState: MutableState<List<LoanDeskItem>>,
) {
    @Composable
    fun ColumnScope.Content() {
        val item = itemState.value
        if (item == null) {
            val query = itemQueryState.value
            ScanSearchRow(
                query = query,
                onQueryChange = { itemQueryState.value = it },
                placeholder = "Titre, auteur, cote ou code-barres",
                onScan = { scanTargetState.value = ScanTarget.ITEM; scan() },
            )
            // The notice needs at least two characters after trimming and an empty result list.
            // For example, "a " trims to one character and shows nothing, while "ab" with no
            // results shows the message.
            if (query.trim().length >= 2 && itemResultsState.value.isEmpty()) {
                Text("Aucun exemplaire disponible ne correspond.", color = NativePalette.muted, fontSize = 12.sp)
            }
            // Only the first eight hits are drawn, while the rest stay in the state. The subtitle
            // keeps only the non-blank author, call mark and code, so a missing field leaves no
            // dangling " · " separator.
            itemResultsState.value.take(8).forEach { hit ->
                NativeListRow(
                    title = hit.titre.ifBlank { "Ouvrage" },
                    subtitle = listOf(hit.auteurs, hit.cote, hit.cb).filter { it.isNotBlank() }.joinToString(" · "),
                    icon = Icons.AutoMirrored.Rounded.MenuBook,
                    tint = NativePalette.purple,
                    onClick = { itemState.value = hit; itemResultsState.value = emptyList(); itemQueryState.value = "" },
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NativeIcon(Icons.AutoMirrored.Rounded.MenuBook, NativePalette.purple)
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to "Ouvrage", the same fallback the result rows
                    // use, so the card matches the row that was tapped.
                    Text(item.titre.ifBlank { "Ouvrage" }, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(
                        listOf(item.auteurs, item.cote, item.cb).filter { it.isNotBlank() }.joinToString(" · "),
                        color = NativePalette.muted,
                        fontSize = 12.sp,
                    )
                }
                // Clearing only the item brings back the search branch. The query and results were
                // already emptied when the item was picked, so the search starts blank.
                IconButton(onClick = { itemState.value = null }) {
                    Icon(Icons.Rounded.Close, contentDescription = "Retirer", tint = NativePalette.subtle, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
