/*
 * Shows a pupil card. It is either the card for the signed-in student or parent, or one that staff
 * pick from a local search. The matricule state drives it: for staff, a blank value shows the
 * search list, and choosing a pupil sets it, which starts the load through studentCard. Back from
 * a chosen card clears matricule and card, returning staff to the search instead of leaving. The
 * globe action switches between the native summary and the card's HTML.
 */
package com.dortarel.edumanage.ui.screens.cards

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.StudentCard
import com.dortarel.edumanage.data.network.studentCard
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeKeyValue
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.web.PlatformHtmlView
import org.koin.compose.getKoin

/** Carte d'élève : celle de l'élève connecté (ou de l'enfant choisi), ou celle d'un élève que le personnel choisit. */
@Composable
fun StudentCardScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val repository = remember { koin.get<DataRepository>() }
    val preferences = remember { koin.get<AppPreferences>() }
    // Read on every composition, not remembered. Only "student" and "parent" count as viewing
    // their own card.
    val isSelfOrParent = preferences.userRole in setOf("student", "parent")
    // A blank matricule asks the server for the signed-in pupil's own card.
    var matricule by remember { mutableStateOf(if (isSelfOrParent) preferences.selectedChildMatricule.orEmpty() else "") }
    var query by remember { mutableStateOf("") }
    var card by remember { mutableStateOf<StudentCard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    var web by remember { mutableStateOf(false) }
    // Always true for a student or parent, even with a blank matricule, so they never see the
    // search.
    val chosen = isSelfOrParent || matricule.isNotBlank()
    // Restarts when matricule changes or when the refresh action bumps reload.
    LaunchedEffect(matricule, reload) {
        // A failure sets error but leaves card as it was, so a previous card can stay shown under
        // the error notice.
        if (chosen) api.studentCard(matricule).onSuccess { card = it; error = null }.onFailure { error = it.userFacingMessage() }
    }
    NativePage(
        title = "Carte d'élève",
        onBack = if (chosen && !isSelfOrParent) { { matricule = ""; card = null } } else onBack,
        actions = {
            IconButton({ reload++ }) { Icon(Icons.Rounded.Refresh, "Actualiser", tint = NativePalette.muted) }
            IconButton({ web = !web }) { Icon(Icons.Rounded.Language, "Version web (impression)", tint = NativePalette.muted) }
        },
    ) {
        error?.let { NativeNotice(it, isError = true) }
        val current = card
        // For a chosen pupil, nothing is drawn until a card arrives, apart from an error notice.
        if (!chosen) {
            NativeSearchField(query, { query = it }, placeholder = "Nom ou matricule")
            // The search runs again only when query changes.
            remember(query) { repository.searchStudents(query) }.forEach { s ->
                NativeListRow(s.fullName, "${s.matricule} · ${s.salle}", onClick = { matricule = s.matricule })
            }
        } else if (current != null && web) {
            PlatformHtmlView(current.html, Modifier.fillMaxWidth().height(520.dp))
        } else if (current != null) {
            NativeCard {
                NativeKeyValue("Nom", current.nom)
                NativeKeyValue("Matricule", current.matricule)
                NativeKeyValue("Classe", current.classe)
                NativeKeyValue("Année", current.annee)
            }
        }
    }
}
