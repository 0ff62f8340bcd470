/*
 * Renders one library catalogue entry as a row: a tinted cover tile, the title, an author and year
 * line, an availability line, and a trailing status or reserve control. The reserve control writes
 * the book's noticeId into the shared busy state, which swaps that row's button for a spinner. It
 * then launches reserveLibraryBook on the supplied coroutine scope. Because busy holds a single id, only
 * one row at a time shows the spinner.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibBook
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.nativeHexColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called from a Column because of the ColumnScope receiver. The free flag drives both the
 * availability text and whether the reserve button appears, and the button is offered only when
 * free is false.
 */
@Composable
internal fun ColumnScope.LibraryCatalogueRow(
    book: LibBook, free: Boolean, scope: CoroutineScope, client: EduApiClient, child: String, staff: Boolean, onReserved: (String, Boolean) -> Unit, busy: MutableIntState, reload: MutableIntState
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The tile colour comes from the title through bookColor, and the gradient fades from that
        // colour to the same colour at 65% alpha.
        val base = nativeHexColor(bookColor(book.titre))
        Box(
            Modifier
                .size(40.dp, 54.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Brush.verticalGradient(listOf(base, base.copy(alpha = 0.65f)))),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.MenuBook,
                null,
                Modifier.size(20.dp),
                tint = Color.White
            )
        }
        // The weight makes the text column take all leftover width, which pushes the status or
        // button to the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                book.titre,
                color = NativePalette.text,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped so no stray separator appears; for example, authors "A" with
            // a blank year shows just "A".
            Text(
                listOf(book.auteurs, book.annee).filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = NativePalette.muted,
                fontSize = 12.sp,
                maxLines = 1
            )
            // The plural "s" is added only when nbDispo is above 1, so 1 gives "1 exemplaire
            // disponible" and 3 gives "3 exemplaires disponibles".
            Text(
                if (free) "${book.nbDispo} exemplaire" + (if (book.nbDispo > 1) "s" else "") + " disponible" + (if (book.nbDispo > 1) "s" else "") + " · cote ${book.cote}" else "Tous les exemplaires sont prêtés",
                color = NativePalette.ink(if (free) NativePalette.green else NativePalette.orange),
                fontSize = 12.sp
            )
        }
        when {
            // The reserve flag is checked first, so a reserved book shows "Réservé" even when no
            // copy is free. A free, unreserved book shows nothing here.
            book.reserve -> Text(
                "Réservé",
                color = NativePalette.ink(NativePalette.green),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )

            // Only the row whose noticeId matches busy shows the spinner; every other unavailable
            // row keeps its button.
            !free -> if (busy.intValue == book.noticeId) CircularProgressIndicator(
                Modifier.size(
                    20.dp
                ), strokeWidth = 2.dp
            )
            else TextButton(onClick = {
                // Mark this notice as the one being reserved until the request completes
                busy.intValue = book.noticeId
                scope.launch {
                    // The call runs in the caller's scope, so it lives only as long as that scope
                    // does.
                    reserveLibraryBook(
                        client, book, child, staff, onReserved, reload, busy
                    )
                }
            }) { Text("Réserver") }
        }
    }
}
