/*
 * The two views of the reader's library tabs (StudentLibraryTabContent): the reader's situation
 * (card, fine, loans, reservations with their cancel, history, and the way to the catalogue) and
 * the catalogue (search, "available only" filter, pages, one LibraryCatalogueRow per book).
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LocalLibrary
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibCatalogue
import com.dortarel.edumanage.data.network.LibReservation
import com.dortarel.edumanage.data.network.PortalLibrary
import com.dortarel.edumanage.data.network.portalLibraryCatalogue
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.nativeSubjectColor
import com.dortarel.edumanage.ui.screens.formatMoney
import kotlinx.coroutines.delay

/**
 * The reader's situation: loading while [libraryState] is null, the error with a retry
 * ([onRefresh]) when it failed, else the card, the fine and the lists.
 */
@Composable
internal fun LibrarySituation(
    libraryState: Result<PortalLibrary>?,
    onRefresh: () -> Unit,
    onCancel: (LibReservation) -> Unit,
    onOpenCatalogue: () -> Unit,
) {
    // Null means the first reply has not arrived yet.
    if (libraryState == null) { NativeLoading(3); return }
    val d = libraryState.getOrNull()
    // A failed result shows its message, with onRefresh as the retry.
    if (d == null) { NativeNotice(libraryState.exceptionOrNull()?.userFacingMessage().orEmpty(), true, onRefresh); return }
    // If the server reports the library unavailable, its message is shown, or a default text when
    // the message is blank.
    if (!d.available) { NativeNotice(d.message.ifBlank { "La bibliothèque n'est pas disponible." }); return }
    // The member card is drawn only when the reply includes a member.
    d.member?.let { m ->
        NativeCard(stripe = NativePalette.purple) {
            // A blank category is dropped, leaving for example just "3 prêt(s) au total".
            NativeListRow("Carte ${m.carte}", listOf(m.categorie, "${m.totalPrets} prêt(s) au total").filter { it.isNotBlank() }.joinToString(" · "),
                if (m.actif) "Active" else "Inactive", Icons.Rounded.LocalLibrary, NativePalette.purple)
        }
    }
    // formatMoney is called with an empty currency, and the result is trimmed so no trailing space
    // remains.
    if (d.amende > 0) NativeNotice("Amende à régler : ${formatMoney(d.amende, "").trim()}", warning = true)
    if (d.overdue > 0) NativeNotice("${d.overdue} prêt(s) en retard", true)
    NativeTitle("Mes prêts", d.loans.size.toString())
    // For an empty list the notice is the only output, because the forEach below then draws
    // nothing.
    if (d.loans.isEmpty()) NativeNotice("Aucun prêt en cours.")
    d.loans.forEach {
        // A late loan shows its days late in pink instead of its cote. For example, joursRetard 4
        // gives "4 j de retard".
        NativeListRow(it.titre, "Emprunté le ${it.empruntLe.take(10)} · retour ${it.retourPrevu.take(10)}",
            if (it.joursRetard > 0) "${it.joursRetard} j de retard" else it.cote, Icons.Rounded.MenuBook,
            if (it.joursRetard > 0) NativePalette.pink else NativePalette.blue)
    }
    NativeTitle("Mes réservations", d.reservations.size.toString())
    if (d.reservations.isEmpty()) NativeNotice("Aucune réservation en cours.")
    // "Réservé le" is added only when a date exists. The joined subtitle then drops the blank
    // part, so a reservation with no date shows only its statut.
    d.reservations.forEach { r ->
        NativeListRow(r.titre, listOf(r.reserveLe.take(10).let { if (it.isBlank()) it else "Réservé le $it" }, r.statut).filter { it.isNotBlank() }.joinToString(" · "),
            icon = Icons.Rounded.Bookmark, color = NativePalette.green) {
            // The view only forwards the reservation to onCancel. The caller performs the
            // cancellation and refreshes the list.
            TextButton(onClick = { onCancel(r) }) { Text("Annuler", color = NativePalette.ink(NativePalette.pink)) }
        }
    }
    // Unlike loans and reservations, an empty history hides the whole section, title included.
    if (d.history.isNotEmpty()) {
        NativeTitle("Historique", d.history.size.toString())
        d.history.forEach {
            NativeListRow(it.titre, listOf(it.debut.take(10), it.fin.take(10)).filter { s -> s.isNotBlank() }.joinToString(" → "),
                icon = Icons.Rounded.History, color = NativePalette.cyan)
        }
    }
    // This is the only way from the situation tab to the catalogue. The caller switches the tab.
    NativeButton("Parcourir le catalogue", onOpenCatalogue, icon = Icons.Rounded.Search, secondary = true)
}

/**
 * The catalogue: a search (the request waits 300 ms after the last keystroke), the "available
 * only" filter and the pages of [LibCatalogue]; a new search or filter goes back to page 1. A
 * reservation reports through [onToast] and reloads the page shown.
 */
@Composable
internal fun LibraryCatalogue(api: EduApiClient, child: String, staff: Boolean, onToast: (String, Boolean) -> Unit) {
    // Each row launches its own reservation request in this scope.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var onlyAvailable by remember { mutableStateOf(false) }
    // The page number starts at 1. The pager sets it from the server's c.page, not from this
    // value.
    var page by remember { mutableIntStateOf(1) }
    // Incremented by the retry notice. It is also handed to every LibraryCatalogueRow, so a
    // reservation can rerun the request for the page shown.
    val reload = remember { mutableIntStateOf(0) }
    // A single busy counter is shared by every row of the page.
    val busy = remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<Result<LibCatalogue>?>(null) }
    // Any key change cancels the running effect. While the user types, the 300 ms wait keeps
    // restarting, and only the last query is sent. A filter or page change waits the same 300 ms.
    LaunchedEffect(query, onlyAvailable, page, reload.intValue) {
        delay(300)
        // The old result is not cleared, so the previous page stays visible until the new reply
        // replaces it.
        result = api.portalLibraryCatalogue(child, query, page, onlyAvailable, staff)
    }
    // Changing the query always goes back to page 1, so a search never lands beyond its last page.
    NativeSearchField(query, { query = it; page = 1 }, "Titre, auteur ou cote")
    // Index 1 is "Disponibles". Switching in either direction also goes back to page 1.
    NativeSegments(listOf("Tous les livres", "Disponibles"), if (onlyAvailable) 1 else 0) { onlyAvailable = it == 1; page = 1 }
    val r = result
    // The loader shows only before the first reply. Later requests keep the previous result on
    // screen.
    if (r == null) { NativeLoading(3); return }
    val c = r.getOrNull()
    // Retry increments reload, which reruns the effect with the same query, filter and page.
    if (c == null) { NativeNotice(r.exceptionOrNull()?.userFacingMessage().orEmpty(), true) { reload.intValue++ }; return }
    if (!c.available) { NativeNotice("Le catalogue n'est pas disponible."); return }
    NativeTitle("Catalogue", "${c.total} ouvrage(s)")
    if (c.rows.isEmpty()) NativeNotice("Aucun ouvrage trouvé.")
    else NativeCard {
        // A book counts as reservable when its nbDispo is above zero.
        c.rows.forEach { LibraryCatalogueRow(it, it.nbDispo > 0, scope, api, child, staff, onToast, busy, reload) }
    }
    // per is kept at 1 or more so the division below cannot be by zero.
    val per = c.per.coerceAtLeast(1)
    // This is a ceiling division. For 45 books at 20 per page, (45 + 19) / 20 = 3 pages. A total
    // of 0 gives 0 pages.
    val pages = (c.total + per - 1) / per
    // The pager is hidden when everything fits on one page.
    if (pages > 1) Row(verticalAlignment = Alignment.CenterVertically) {
        // The buttons move relative to the page the server returned and are disabled at the first
        // and last pages.
        TextButton(onClick = { page = c.page - 1 }, enabled = c.page > 1) { Text("Précédent") }
        Spacer(Modifier.weight(1f))
        Text("Page ${c.page} / $pages", color = NativePalette.muted, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        TextButton(onClick = { page = c.page + 1 }, enabled = c.page < pages) { Text("Suivant") }
    }
}

/** Cover tint of a catalogue book, as "#RRGGBB": the steady palette colour its title picks (nativeSubjectColor). */
internal fun bookColor(title: String): String = "#%06X".format(nativeSubjectColor(title).toArgb() and 0xFFFFFF)
