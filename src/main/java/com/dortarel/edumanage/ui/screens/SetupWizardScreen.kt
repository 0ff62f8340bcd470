/*
 * Lets the user pick a school and confirm it as the app's school. On arrival it loads up to 200
 * schools once, puts the remembered recent schools first without duplicates, and filters that list
 * locally as the user types. Text typed in the search box also triggers a server search after a
 * pause, and any hits not already shown are added to the end of the list. Only a school marked
 * ready can be selected. Confirming calls `selectSchool`, and only on success does it remember the
 * school, refresh the school info and call `onConfigured`.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.license.SchoolHit
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeSchool
import com.dortarel.edumanage.ui.native_.NativeSchools

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/** Sélection d'un établissement scolaire. */
@Composable
internal fun SetupWizardScreen(
    onConfigured: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // L'assistance remplace l'écran tant qu'elle est ouverte.
    var showSupport by remember { mutableStateOf(false) }
    // While this is true, the rest of the body is skipped, so none of the effects below start.
    if (showSupport) { SupportScreen(onBack = { showSupport = false }); return }

    val koin = getKoin()
    val license = remember { koin.get<LicenseManager>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // `config` may be null, and then no school counts as the current one.
    val config = remember { koin.get<ConfigStore>().load() }
    val scope = rememberCoroutineScope()

    val recents = remember { prefs.getRecentSchools() }
    var query by remember { mutableStateOf("") }
    // L'annuaire : on charge l'ensemble une fois, puis on filtre.
    var allSchools by remember { mutableStateOf(recents) }
    var searched by remember { mutableStateOf<List<SchoolHit>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var searching by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter restarts the loading effect keyed on it; the retry action does
    // this.
    var reload by remember { mutableStateOf(0) }
    var selected by remember { mutableStateOf<SchoolHit?>(null) }

    // Chargé dès l'arrivée, puis à chaque nouvel essai.
    LaunchedEffect(reload) {
        loading = true
        // An empty query with a limit of 200 asks for the directory as a whole.
        runCatching { license.searchSchools("", 200) }
            .onSuccess { schools ->
                allSchools = (recents + schools.filter { hit -> recents.none { it.id == hit.id } })
                error = null
            }
            .onFailure { if (allSchools.isEmpty()) error = it.userFacingMessage() }
        // Preselection runs only while nothing is selected, so a reload never replaces the user's
        // choice.
        loading = false
        // Présélectionne l'établissement actuel s'il figure dans l'annuaire.
        if (selected == null) selected = allSchools.singleOrNull { it.name == config?.ecoleNom }?.takeIf { it.ready }
    }

    // Saisie : recherche côté serveur des établissements correspondant au texte tapé.
    LaunchedEffect(query) {
        val q = query.trim()
        // A blank query clears the server results, so only directory matches remain.
        if (q.isEmpty()) { searched = null; searching = false; return@LaunchedEffect }
        searching = true
        // Each change of `query` restarts this effect, which cancels a pending delay, so only the
        // last keystroke reaches the server.
        delay(300) // on n'interroge qu'une fois la frappe posée
        runCatching { license.searchSchools(q) }
            .onSuccess { searched = it }
            .onFailure { searched = null }
        searching = false
    }

    fun pick(school: SchoolHit) {
        // A school that is not ready is refused with an error, and the previous selection stays in
        // place.
        if (!school.ready) {
            error = "Cet établissement n'est pas encore activé pour l'application."
            return
        }
        selected = school
        error = null
    }

    fun confirm() {
        val school = selected ?: return
        // `submitting` keeps the loading indicator on until `selectSchool` answers.
        submitting = true; error = null
        scope.launch {
            // On success the school is remembered and the info refreshed before `onConfigured`
            // navigates away.
            license.selectSchool(school.id)
                .onSuccess { prefs.rememberRecentSchool(school); license.refreshSchoolInfo(); submitting = false; onConfigured() }
                .onFailure { submitting = false; error = it.userFacingMessage() }
        }
    }

    // Ce que l'on voit : ce qui est chargé, les établissements récents en tête, et ce qui
    // correspondait si on est au-delà de l'annuaire.
    val q = query.trim().lowercase()
    // Matching is a case-insensitive substring test on name, city or country, and an empty query
    // keeps every school.
    val fromDirectory = allSchools.filter { hit ->
        q.isEmpty() || listOf(hit.name, hit.city, hit.country).any { it.lowercase().contains(q) }
    }
    // Server hits are added only when their id is not already listed, for example directory [A]
    // and searched [A, D] give [A, D].
    val schools = (fromDirectory + (searched.orEmpty().filter { hit -> fromDirectory.none { it.id == hit.id } }))

    NativeSchools(
        query = query,
        onQueryChange = { query = it },
        schools = schools.map { hit ->
            NativeSchool(
                id = hit.id.toString(),
                name = hit.name,
                location = listOf(hit.city, hit.country).filter { it.isNotBlank() }.joinToString(", "),
                year = if (hit.name == config?.ecoleNom) "Établissement actuel" else "",
                enabled = hit.ready,
                logo = hit.logoUrl,
            )
        },
        selectedId = selected?.id?.toString(),
        onSelect = { candidate ->
            schools.firstOrNull { it.id.toString() == candidate.id }?.let(::pick)
                ?: run { error = "Cet établissement n'est pas encore activé pour l'application." }
        },
        onSubmit = ::confirm,
        isLoading = submitting || searching || (loading && allSchools.isEmpty()),
        error = error,
        onBack = onBack,
        emptyMessage = when {
            // Loading is checked first, so an empty list shows the loading text even while a query
            // is typed.
            loading -> "Chargement des établissements…"
            q.isEmpty() -> "Aucun établissement publié pour le moment."
            else -> "Aucun établissement ne correspond à « ${query.trim()} »."
        },
        recentHeader = if (q.isEmpty() && schools.isNotEmpty()) "${schools.size} établissement${if (schools.size > 1) "s" else ""}" else null,
        onRetry = if (error != null) ({ reload++ }) else null,
        onSupport = { showSupport = true },
    )

}
