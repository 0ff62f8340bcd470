/*
 * The three portal pages the registry opens without a screen of their own in the tree: the
 * student's discipline record, library account and profile sheet. Each loads its page of the
 * portal API for the student, or for the parent's selected child; the discipline record shows it
 * read-only, the library adds the catalogue with reserving and cancelling, and the profile holds
 * the states of PortalProfileScreenContent, which draws it, and the logout confirmation.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalDiscipline
import com.dortarel.edumanage.data.network.PortalLibrary
import com.dortarel.edumanage.data.network.PortalProfileResponse
import com.dortarel.edumanage.data.network.portalDiscipline
import com.dortarel.edumanage.data.network.portalLibrary
import com.dortarel.edumanage.data.network.portalProfile
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.SessionActions
import com.dortarel.edumanage.ui.native_.appRefreshTick
import org.koin.compose.getKoin

/** Matricule sent for the portal calls: the parent's selected child, empty for a student. */
@Composable
private fun portalMatricule(): String {
    // Preferences are read again on each composition, not remembered.
    val prefs = getKoin().get<AppPreferences>()
    // Only the parent role sends a child's matricule. A missing selection sends an empty string,
    // like a student.
    return if (prefs.userRole == "parent") prefs.selectedChildMatricule.orEmpty() else ""
}

/**
 * Read-only discipline record: attendance counts and incidents for the student or the selected
 * child.
 */
@Composable
fun StudentDisciplineScreen(onBack: () -> Unit) {
    val api = getKoin().get<EduApiClient>()
    // matricule is not an effect key, so the load reruns only when reload or the refresh tick
    // changes.
    val matricule = portalMatricule()
    val data = remember { mutableStateOf<PortalDiscipline?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(reload.value, appRefreshTick()) {
        error.value = null
        // A failure leaves data unchanged, so earlier figures stay visible under the error notice.
        api.portalDiscipline(matricule).onSuccess { data.value = it }.onFailure { error.value = it.userFacingMessage() }
    }
    val d = data.value
    NativePage("Ma discipline", onBack, subtitle = d?.let { listOf(it.classe, it.annee).filter { s -> s.isNotBlank() }.joinToString(" · ") }) {
        error.value?.let { NativeNotice(it, true) { reload.value++ } }
        // The loader shows only when there is neither data nor an error.
        if (d == null) { if (error.value == null) NativeLoading(4); return@NativePage }
        if (!d.available) { NativeNotice(d.message.ifBlank { "Le suivi disciplinaire n'est pas disponible." }); return@NativePage }
        // Absences adds absJ and absNj. For example, 2 and 3 show "5".
        NativeMetrics(listOf(
            NativeMetric("Présences", d.presences.presents.toString(), Icons.Rounded.CheckCircle, NativePalette.green),
            NativeMetric("Absences", (d.presences.absJ + d.presences.absNj).toString(), Icons.Rounded.EventBusy, NativePalette.pink),
            NativeMetric("Retards", d.presences.retards.toString(), Icons.Rounded.Schedule, NativePalette.orange),
        ))
        NativeTitle("Incidents", d.incidents.size.toString())
        if (d.incidents.isEmpty()) NativeNotice("Aucun incident enregistré.")
        d.incidents.forEach {
            // A blank type is shown as "Incident". Blank date, gravity or description parts are
            // dropped from the subtitle.
            NativeListRow(it.type.ifBlank { "Incident" }, listOf(it.date.take(10), it.gravite, it.description).filter { s -> s.isNotBlank() }.joinToString(" · "),
                it.statut, Icons.Rounded.Warning, NativePalette.orange)
        }
    }
}

/**
 * The reader's library in two tabs (StudentLibraryTabContent): their situation, then the
 * catalogue. The tabs share the library result, its reload counter and the message shown above
 * them.
 */
@Composable
fun StudentLibraryScreen(onBack: () -> Unit) {
    // Shows the library screen for the student or the selected child, with one shared result that
    // both tabs read.
    val api = getKoin().get<EduApiClient>()
    val matricule = portalMatricule()
    // Handed to the tab content for the requests it launches.
    val scope = rememberCoroutineScope()
    // The whole Result is stored, so the situation tab can show either the data or the error. It
    // stays null only until the first reply and is not cleared on reload.
    val library = remember { mutableStateOf<Result<PortalLibrary>?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Holds a message and the flag passed as NativeNotice's second argument. It is drawn above
    // both tabs.
    val toast = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val tab = remember { mutableIntStateOf(0) }
    // Incrementing reload or an app refresh reloads the library, whichever tab is open.
    LaunchedEffect(reload.intValue, appRefreshTick()) {
        library.value = api.portalLibrary(matricule)
    }
    NativePage("Ma bibliothèque", onBack) {
        NativeSegments(listOf("Ma situation", "Catalogue"), tab.intValue) { tab.intValue = it }
        toast.value?.let { NativeNotice(it.first, it.second) }
        // Tab content is built afresh for each tab index, and its state objects are passed through
        // so both tabs share them.
        AnimatedContent(tab.intValue, label = "library-tab") { i ->
            with(StudentLibraryTabContent(scope, api, matricule, false, library, reload, toast, tab)) { invoke(i) }
        }
    }
}

/**
 * Shows the profile page. The states are kept here and passed into PortalProfileScreenContent,
 * which reads and changes them.
 */
@Composable
fun PortalProfileScreen(onBack: () -> Unit, onOpenModule: (String) -> Unit) {
    val api = getKoin().get<EduApiClient>()
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<PortalProfileResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val reload = remember { mutableStateOf(0) }
    val uploading = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    // Unlike the other two screens, only the reload counter is a key here. An app refresh tick
    // does not reload the profile.
    LaunchedEffect(reload.value) {
        error.value = null
        api.portalProfile().onSuccess { data.value = it }.onFailure { error.value = it.userFacingMessage() }
    }
    val d = data.value
    NativePage("Mon profil", onBack, subtitle = d?.eleve?.let { listOf(it.nomComplet, it.classe).filter { s -> s.isNotBlank() }.joinToString(" · ") }) {
        // PortalProfileScreenContent returns a function, which is applied at once to this page's
        // scope.
        PortalProfileScreenContent(d, scope, api, error, reload, uploading, data, notice, editing, saving, onOpenModule, confirmLogout)(this)
    }
    // The dialog is composed outside NativePage, so it appears over the page.
    if (confirmLogout.value) {
        // The confirm button closes the dialog first and then asks SessionActions to log out.
        // Dismissing only closes it.
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = { TextButton(onClick = { confirmLogout.value = false; SessionActions.requestLogout() }) { Text("Se déconnecter") } },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text("Annuler") } },
            title = { Text("Se déconnecter ?") },
            text = { Text("Vous devrez vous reconnecter pour accéder à votre espace.") },
        )
    }
}
