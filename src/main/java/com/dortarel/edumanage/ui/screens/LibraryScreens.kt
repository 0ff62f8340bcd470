/*
 * Compose screens for the school library: a searchable, paged book catalogue, a filterable member
 * list whose rows open a profile sheet where current loans can be returned or renewed, and a loans
 * entry point that hands off to LoanDeskScreen. Each screen takes the EduApiClient from Koin and
 * reloads through a LaunchedEffect keyed on its inputs, waiting 300 ms first so rapid typing
 * collapses into one request. Results feed Compose state, and a when block picks loading,
 * unavailable, empty or list, in that order. The member screen shares selectedId and profile with
 * the sheet, which keeps its own copy of the loans.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibraryBook
import com.dortarel.edumanage.data.network.LibraryLoan
import com.dortarel.edumanage.data.network.LibraryMember
import com.dortarel.edumanage.data.network.LibraryMemberProfile
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduGradientBackground
import com.dortarel.edumanage.ui.components.EduLoading
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenHeader
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.components.EduSegmented
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.screens.librarynative.LoanDeskScreen
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

@Composable
fun LibraryCatalogueScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so recompositions reuse the one client fetched from Koin instead of asking again
    // each time.
    val api: EduApiClient = remember { koin.get() }
    var query by remember { mutableStateOf("") }
    var books by remember { mutableStateOf(emptyList<LibraryBook>()) }
    var total by remember { mutableStateOf(0) }
    // Unlike the other fields, the page number goes through rememberScreenState under a string
    // key.
    var page by rememberScreenState("LibraryScreens.page") { 1 }
    var loading by remember { mutableStateOf(true) }
    // Null means the last load succeeded; otherwise it holds the message shown in place of the
    // list.
    var unavailable by remember { mutableStateOf<String?>(null) }

    // Every change to query cancels the running effect, even during its delay, so typing "abc"
    // quickly sends a single request for "abc".
    LaunchedEffect(query) {
        delay(300)
        // A new search starts again from the first page. Rows already shown stay on screen because
        // the loading indicator appears only while books is empty.
        loading = true; page = 1
        val r = api.libraryCatalogue(query, 1).getOrNull()
        // On failure, books and total keep their old values, but the unavailable branch is checked
        // before the list, so the message hides them.
        if (r != null && r.available) { unavailable = null; books = r.rows; total = r.total }
        else unavailable = r?.message?.ifBlank { "Bibliothèque indisponible." } ?: "Bibliothèque indisponible."
        loading = false
    }

    EduGradientBackground {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            EduScreenHeader("Catalogue", if (total > 0) "$total ouvrage(s)" else "Bibliothèque", onBack)
            EduSearchField(query, { query = it }, placeholder = "Titre, auteur, cote ou ISBN")
            Box(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                when {
                    // The order matters: a reload over existing rows keeps the list visible, and
                    // an unavailable message wins over stale rows.
                    loading && books.isEmpty() -> EduLoading("Chargement du catalogue…")
                    unavailable != null -> EduEmptyState("Catalogue indisponible", unavailable!!)
                    books.isEmpty() -> EduEmptyState("Aucun résultat", "Aucun ouvrage ne correspond à votre recherche.")
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(books) { b -> BookRow(b) }
                        // The button shows only while fewer rows are loaded than the server
                        // reports, for example 20 of 45; once all 45 arrive it disappears.
                        if (books.size < total) item {
                            // This scope belongs to the button item, so its work is cancelled if
                            // the item leaves the composition.
                            val scope = rememberCoroutineScope()
                            EduSecondaryButton("Charger plus", {
                                // The page is advanced before the request is sent.
                                val next = page + 1; page = next
                                scope.launch {
                                    val r = api.libraryCatalogue(query, next).getOrNull()
                                    // Rows are appended, not replaced, and total is refreshed from
                                    // the response. A failed or unavailable response leaves the
                                    // list unchanged and steps the page back, so a retry asks for
                                    // the same page.
                                    if (r != null && r.available) { books = books + r.rows; total = r.total }
                                    else page = next - 1
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BookRow(b: LibraryBook) {
    // Shows the title, or "Sans titre" if it is blank. Author, call number and year each appear
    // only when not blank.
    EduCard(contentPadding = PaddingValues(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(b.titre.ifBlank { "Sans titre" }, color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                if (b.auteurs.isNotBlank()) Text(b.auteurs, color = EduColors.textSecondary, fontSize = 12.sp, maxLines = 1)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (b.cote.isNotBlank()) Text("Cote ${b.cote}", color = EduColors.textMuted, fontSize = 11.sp)
                    if (b.year.isNotBlank()) Text(b.year, color = EduColors.textMuted, fontSize = 11.sp)
                }
            }
            // With copies on the shelf the pill reads, for example, "2/3 dispo" in green; with
            // nbDispo at 0 it reads "Emprunté" in rose.
            val stock = b.nbDispo > 0
            EduStatusPill(if (stock) "${b.nbDispo}/${b.nbExpl} dispo" else "Emprunté", if (stock) EduColors.green else EduColors.rose)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryMembersScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api: EduApiClient = remember { koin.get() }
    var query by remember { mutableStateOf("") }
    var filterIdx by remember { mutableStateOf(0) }
    // Index i of this list is the API filter for segment i of the control below, so both lists
    // must stay in the same order.
    val filters = listOf("actifs", "inactifs", "tous")
    var members by remember { mutableStateOf(emptyList<LibraryMember>()) }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var unavailable by remember { mutableStateOf<String?>(null) }
    var profile by remember { mutableStateOf<LibraryMemberProfile?>(null) }
    var selectedId by remember { mutableStateOf<Int?>(null) }

    // Keyed on both inputs, so switching the filter also restarts the debounced reload. Only page
    // 1 is ever requested, so the list holds just the first page of results.
    LaunchedEffect(query, filterIdx) {
        delay(300); loading = true
        val r = api.libraryMembers(query, filters[filterIdx], 1).getOrNull()
        if (r != null && r.available) { unavailable = null; members = r.rows; total = r.total }
        else unavailable = r?.message?.ifBlank { "Bibliothèque indisponible." } ?: "Bibliothèque indisponible."
        loading = false
    }

    EduGradientBackground {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            EduScreenHeader("Membres", if (total > 0) "$total membre(s)" else "Bibliothèque", onBack)
            EduSegmented(listOf("Actifs", "Inactifs", "Tous"), filterIdx, { filterIdx = it })
            Box(Modifier.padding(top = 8.dp)) {
                EduSearchField(query, { query = it }, placeholder = "Nom, prénom ou code")
            }
            Box(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                when {
                    loading && members.isEmpty() -> EduLoading("Chargement des membres…")
                    unavailable != null -> EduEmptyState("Membres indisponibles", unavailable!!)
                    members.isEmpty() -> EduEmptyState("Aucun membre", "Aucun membre ne correspond.")
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Clearing profile with the new id makes the sheet show its loading state,
                        // not the previously opened member.
                        items(members) { m -> MemberRow(m) { selectedId = m.idEmpr; profile = null } }
                    }
                }
            }
        }
    }

    // Copied into a val because the delegated property cannot be smart-cast to non-null.
    val sheetId = selectedId
    if (sheetId != null) {
        // Keyed on the id so opening another member refetches. A failed call becomes a non-null
        // profile marked unavailable, so the sheet always leaves its loading state.
        LaunchedEffect(sheetId) { profile = api.libraryMemberProfile(sheetId).getOrNull() ?: LibraryMemberProfile(available = false) }
        // Skipping the partial state opens the sheet at full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Read here rather than inside the sheet, whose own content was not redrawn when the
        // profile arrived, so the sheet stayed on its loading state.
        val shown = profile
        // Dismissing clears both values, which removes the sheet and cancels its fetch effect.
        ModalBottomSheet(onDismissRequest = { selectedId = null; profile = null },
            sheetState = sheetState, containerColor = EduColors.surface) {
            MemberProfileSheet(shown, api)
        }
    }
}

@Composable
private fun MemberRow(m: LibraryMember, onClick: () -> Unit) {
    EduCard(onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${m.nom} ${m.prenom}".trim(), color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Joins the non-blank values with " · ". For example, "A", "" and "123" give "A ·
                // 123".
                val sub = listOf(m.categ, m.prof, m.cb).filter { it.isNotBlank() }.joinToString(" · ")
                Text(sub, color = EduColors.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
            // The loan count pill is drawn only when the member has at least one loan.
            if (m.nbPrets > 0) EduStatusPill("${m.nbPrets} prêt(s)", EduColors.primary)
            EduStatusPill(if (m.actif) "Actif" else "Inactif",
                if (m.actif) EduColors.green else EduColors.slate)
        }
    }
}

@Composable
private fun MemberProfileSheet(profile: LibraryMemberProfile?, api: EduApiClient) {
    val scope = rememberCoroutineScope()
    // Keyed on profile, so a newly arrived profile replaces the local list. Removing a returned
    // loan changes only this copy, not profile.
    var loans by remember(profile) { mutableStateOf(profile?.loans ?: emptyList()) }
    // Not keyed, so a message stays while the profile changes within the same open sheet.
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when {
            // An unavailable profile still renders if it carries a member. Only a null profile keeps
            // the loading state; one with neither data nor member says it is unavailable.
            profile == null -> EduLoading("Chargement du profil…")
            !profile.available && profile.member == null -> EduEmptyState("Profil indisponible", "Le profil de ce membre n'a pas pu être chargé.")
            else -> {
                val m = profile.member
                // trim drops the stray space when the last name or first name is missing.
                Text("${m?.nom ?: ""} ${m?.prenom ?: ""}".trim(), color = EduColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                val sub = listOfNotNull(m?.categ, m?.prof, m?.tel).filter { it.isNotBlank() }.joinToString(" · ")
                Text(sub, color = EduColors.textSecondary, fontSize = 12.sp)
                // These counts come from the loaded member and are not updated after a return made
                // here.
                Text("${m?.nbActifs ?: 0} prêt(s) en cours · ${m?.nbTotal ?: 0} au total", color = EduColors.textMuted, fontSize = 12.sp)
                message?.let { Text(it, color = EduColors.primary, fontSize = 12.sp) }
                if (loans.isEmpty()) Text("Aucun prêt en cours.", color = EduColors.textMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                else loans.forEach { l -> LoanRow(l, onReturn = {
                    scope.launch {
                        // Only an explicit ok of true removes the loan. A failed call or any other
                        // answer leaves the list as it is and shows an error.
                        if (api.libraryReturn(l.explId).getOrNull()?.ok == true) {
                            loans = loans.filterNot { it.explId == l.explId }; message = "Retour enregistré."
                        } else message = "Retour impossible."
                    }
                }, onRenew = {
                    scope.launch {
                        val r = api.libraryRenew(l.explId).getOrNull()
                        // Renewing leaves the list unchanged and only sets a message. On success
                        // it shows the new date, or "?" if the date is blank; otherwise it shows
                        // the server's message, falling back to a default when that is blank.
                        message = if (r?.ok == true) "Renouvelé jusqu'au ${r.retour.ifBlank { "?" }}." else (r?.msg?.ifBlank { null } ?: "Renouvellement impossible.")
                    }
                }) }
            }
        }
    }
}

@Composable
fun LibraryLoansScreen(onBack: () -> Unit) {
    // This screen only forwards its back callback to LoanDeskScreen.
    LoanDeskScreen(onBack)
}

@Composable
private fun LoanRow(l: LibraryLoan, showMember: Boolean = false, onReturn: () -> Unit, onRenew: () -> Unit) {
    EduCard(contentPadding = PaddingValues(14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(l.titre.ifBlank { "Ouvrage" }, color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                if (showMember && l.membre.isNotBlank()) Text(l.membre, color = EduColors.textSecondary, fontSize = 12.sp, maxLines = 1)
                if (l.cote.isNotBlank()) Text("Cote ${l.cote}", color = EduColors.textMuted, fontSize = 11.sp)
            }
            // For example, joursRetard of 3 shows "Retard 3j" in rose. At zero or below the pill
            // shows the due date in muted colour.
            val late = l.joursRetard > 0
            EduStatusPill(if (late) "Retard ${l.joursRetard}j" else "→ ${l.retour}",
                if (late) EduColors.rose else EduColors.textMuted)
        }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split the row evenly between the two actions.
            Box(Modifier.weight(1f)) { EduPrimaryButton("Retour", onReturn) }
            Box(Modifier.weight(1f)) { EduSecondaryButton("Renouveler", onRenew) }
        }
    }
}
