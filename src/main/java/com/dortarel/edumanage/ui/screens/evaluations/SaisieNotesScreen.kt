/*
 * Drives the teacher's grade entry as a three-level drill-down: a list of classes and official
 * primary grids, the courses of one class, and a per-student grade sheet for one course.
 * SaisieNotesScreen keeps the selected class, course and grid in saved screen state and loads the
 * class list from SaisieNotesRepository. When the repository reports SaisieUnavailable, it hands
 * the whole flow to the legacy composable. Every typed grade is first written as a local draft,
 * and pushSoon then sends the drafts of the course and period after a short pause, mapping each
 * per-student result onto a RowState and a message. Two 20-second loops, one in DraftBanner on the
 * list and one in SaisieFiche, retry drafts still pending.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.dortarel.edumanage.data.network.SnEleve
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.SaisieUnavailable
import com.dortarel.edumanage.data.network.SnClasse
import com.dortarel.edumanage.data.network.SnClasses
import com.dortarel.edumanage.data.network.SnCours
import com.dortarel.edumanage.data.network.SnFiche
import com.dortarel.edumanage.data.network.SnMineduc
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import com.dortarel.edumanage.ui.nav.rememberScreenState
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Depth is chosen from the most specific non-null selection downward: an active Mineduc grid wins
 * over a course, a course wins over a class, and with none selected the class list is shown.
 * onOpenWeb receives a title and a relative web path, and onOpenModule receives a module title.
 */
@Composable
fun SaisieNotesScreen(
    onBack: () -> Unit,
    onOpenModule: (String) -> Unit,
    onOpenWeb: (String, String) -> Unit,
    legacy: @Composable () -> Unit,
) {
    val koin = getKoin()
    // Fetched once through remember, so recompositions reuse the same repository instance instead
    // of asking Koin again.
    val repository: SaisieNotesRepository = remember { koin.get() }

    // Deep state saved so you land back where you left.
    var classe by rememberScreenState<String?>("Saisie.classe") { null }
    // cours and mineduc are saved alongside classe, so a restored course can reopen its sheet once
    // the class list has loaded again.
    var cours by rememberScreenState<SnCours?>("Saisie.cours") { null }
    var mineduc by rememberScreenState<SnMineduc?>("Saisie.mineduc") { null }
    // classes, offline and error live only in memory and are refilled by the loading effect.
    // fellBack is never reset in this function, so once it is set the legacy screen stays for the
    // life of this composition.
    var classes by remember { mutableStateOf<SnClasses?>(null) }
    var offline by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fellBack by remember { mutableStateOf(false) }
    // Bumping reload restarts the loading effect; it is the single refresh trigger used by the
    // refresh icon, the draft banner and back navigation from a class.
    var reload by remember { mutableIntStateOf(0) }

    // Runs on first composition and again each time reload changes. error is cleared first but
    // classes is kept, so a failed refresh leaves the previous list on screen, and the error
    // notice only shows when nothing was ever loaded.
    LaunchedEffect(reload) {
        error = null
        repository.classes().onSuccess {
            classes = it.value
            offline = it.offline
        }.onFailure {
            // SaisieUnavailable switches the whole screen to the legacy flow; any other failure
            // becomes a readable message for the notice.
            if (it is SaisieUnavailable) fellBack = true else error = it.userFacingMessage()
        }
    }

    // Saisie service unavailable → the legacy screen carries the whole flow.
    if (fellBack) {
        // Returning early skips the native back handler and pages entirely, so the legacy screen
        // handles its own navigation.
        legacy()
        return
    }

    // Pops one level per press. Leaving a class also bumps reload so the list shows counts
    // refreshed after grading; clearing mineduc or cours keeps the class list already loaded.
    val handleBack: () -> Unit = {
        when {
            mineduc != null -> mineduc = null
            cours != null -> cours = null
            classe != null -> { classe = null; reload += 1 }
            else -> onBack()
        }
    }
    // Enabled only while something is selected; at the top level the platform back is not
    // intercepted, and the page's own back arrow still reaches onBack through handleBack.
    PlatformBackHandler(enabled = mineduc != null || cours != null || classe != null) {
        handleBack()
    }

    // A Mineduc class opens its grid screen.
    val activeMineduc = mineduc
    // The grid screen takes over the whole content, and the class name is passed as both fields of
    // ClassOption.
    if (activeMineduc != null) {
        MineducGridScreen(
            onDismiss = { mineduc = null },
            option = ClassOption(activeMineduc.classe, activeMineduc.classe),
        )
        return
    }

    val activeCours = cours
    // The course sheet also needs the loaded class list; while classes is still null after a
    // restore, control falls through to the page below, which shows the loading placeholder.
    if (activeCours != null && classes != null) {
        // periodeCode is blank when the list has no active period; SaisieFiche prefers the period
        // code returned by the sheet itself.
        SaisieFiche(
            repository = repository,
            cours = activeCours,
            periodeCode = classes?.periode?.code.orEmpty(),
            onBack = handleBack,
            onSave = onOpenWeb,
            onCentralisation = { onOpenModule("Fiche de centralisation") },
        )
        return
    }

    // The class is stored by name and looked up again in the fresh list. If a reload no longer
    // contains that name, selectedClasse is null and the class list shows even though classe is
    // still set.
    val selectedClasse = classe?.let { name ->
        classes?.classes?.firstOrNull { it.classe == name }
    }

    // Subtitle example: a closed exam period named Trimestre 2 gives "Trimestre 2 · Examen ·
    // verrouillée"; with no period the subtitle is null.
    NativePage(
        title = selectedClasse?.classe?.trim() ?: "Saisie des notes",
        onBack = handleBack,
        actions = {
            IconButton(onClick = { reload += 1 }) { Icon(Icons.Outlined.Refresh, "Rafraîchir") }
            IconButton(onClick = { onOpenWeb("Évaluations", "evaluations/interfaceevaluation.php") }) {
                Icon(Icons.Outlined.OpenInBrowser, "Version web")
            }
        },
        subtitle = classes?.periode?.let {
            "${it.nom} · ${if (it.examen) "Examen" else "Contrôle"}${if (!it.ouverte) " · verrouillée" else ""}"
        },
    ) {
        // The banner's sync loop lives only while this list page is composed; a send that delivers
        // notes bumps reload so the counts below refresh.
        DraftBanner(repository, offline) { reload += 1 }

        val failed = error
        val loaded = classes
        // Order matters: an error replaces the content only when no list is loaded, loading shows
        // until the first success, and a selected class shows its courses before the default class
        // list.
        when {
            failed != null && loaded == null -> NativeNotice(failed, true) { reload += 1 }
            loaded == null -> NativeLoading(4, "Chargement de vos classes")
            selectedClasse != null -> CoursList(selectedClasse, loaded) { cours = it }
            else -> ClassList(loaded, onClassSelected = { classe = it.classe }, onMineducSelected = { mineduc = it })
        }
    }
}


@Composable
private fun DraftBanner(repository: SaisieNotesRepository, offline: Boolean, onSynced: () -> Unit) {
    // Scope for the manual send; Compose cancels it when the banner leaves composition.
    val scope = rememberCoroutineScope()
    // pending is seeded synchronously so the card can appear on the first frame. syncing is shared
    // by the loop and the manual button, so only one of them sends at a time.
    var pending by remember { mutableIntStateOf(repository.pendingCount()) }
    var syncing by remember { mutableStateOf(false) }

    // Retries pending drafts every 20 seconds.
    LaunchedEffect(Unit) {
        // Checks immediately, then every 20 seconds, until the banner leaves composition and the
        // effect is cancelled.
        while (true) {
            pending = repository.pendingCount()
            if (pending > 0 && !syncing) {
                syncing = true
                // syncAll returns how many notes were sent; only a positive count calls onSynced,
                // which reloads the class list. pending is read again afterwards because some
                // drafts may remain.
                val sent = repository.syncAll()
                if (sent > 0) onSynced()
                pending = repository.pendingCount()
                syncing = false
            }
            delay(20_000)
        }
    }

    // The offline notice follows the result of the last class load, independent of the pending
    // count.
    if (offline) {
        NativeNotice(
            "Hors connexion : dernières données reçues. Vos notes sont gardées en brouillon et partiront automatiquement.",
        )
    }
    if (pending > 0) {
        NativeCard(borderColor = NativePalette.orange) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CloudUpload, null, tint = NativePalette.ink(NativePalette.orange))
                Text("$pending note(s) en attente d’envoi", Modifier.weight(1f), color = NativePalette.text, fontSize = 13.sp)
                Text(
                    if (syncing) "Envoi…" else "Envoyer",
                    modifier = Modifier.clickable(enabled = !syncing) {
                        // syncing is set before launching, so the clickable is disabled at once
                        // and a second tap cannot start a parallel send.
                        syncing = true
                        scope.launch {
                            val sent = repository.syncAll()
                            if (sent > 0) onSynced()
                            pending = repository.pendingCount()
                            syncing = false
                        }
                    },
                    color = NativePalette.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows period warnings, then either an empty-assignment notice or a searchable list of regular
 * classes followed by Mineduc grids. The query is saved screen state, so it survives leaving and
 * returning to the list.
 */
@Composable
private fun ClassList(classes: SnClasses, onClassSelected: (SnClasse) -> Unit, onMineducSelected: (SnMineduc) -> Unit) {
    // Recherche en cours, pour filtrer les classes et les groupes Mineduc.
    val query = rememberScreenState("Saisie.query") { "" }
    val periode = classes.periode
    // These notices are informational only; the cards below stay clickable with no period or with
    // a locked one.
    if (periode == null) {
        NativeNotice(
            "Aucune période active : la direction doit activer une période pour ouvrir la saisie.",
            warning = true,
        )
    } else if (!periode.ouverte) {
        NativeNotice(
            message = "Saisie verrouillée par la direction pour la période « ${periode.nom} » : consultation uniquement.",
            warning = true,
        )
    }
    // Returns before the search field, since with no classes and no Mineduc groups there is
    // nothing to filter. The wording depends on whether the role string is exactly "enseignant".
    if (classes.classes.isEmpty() && classes.mineduc.isEmpty()) {
        val teacherEmpty = classes.role == "enseignant"
        val text = if (teacherEmpty) {
            "Aucun cours ne vous est attribué pour l’année ${classes.annee}. Contactez la direction."
        } else {
            "Aucune attribution de cours pour l’année ${classes.annee}."
        }
        NativeNotice(text)
        return
    }
    NativeSearchField(query.value, { query.value = it }, "Rechercher une classe ou un cours…")
    // Trimmed once, and a blank filter keeps everything. A class matches on its own name or on any
    // of its course names, ignoring case.
    val filter = query.value.trim()
    val classesFiltered = classes.classes.filter { c ->
        filter.isBlank() ||
            c.classe.contains(filter, ignoreCase = true) ||
            c.cours.any { it.cours.contains(filter, ignoreCase = true) }
    }
    if (classesFiltered.isNotEmpty()) {
        NativeTitle(
            if (classes.role == "enseignant") "Mes classes" else "Classes",
            classesFiltered.size.toString(),
        )
    }
    classesFiltered.forEach { classe ->
        // Progression de la classe = notes saisies / notes attendues, sans les cours
        // exclus de l'examen.
        val cours = classe.cours.filter { !it.excluExamen }
        // Example: 30 students and three courses, one of them excluded, give expected 60. Courses
        // with 25 and 35 evaluated count 25 + 30 = 55, because each is capped at the class size,
        // and the label shows 55 * 100 / 60 = 91 % by integer division.
        val expected = classe.effectif * cours.size
        val entered = cours.sumOf { it.evalues.coerceAtMost(classe.effectif) }
        NativeCard(onClick = { onClassSelected(classe) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Groups,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = NativePalette.blue,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            classe.classe.trim(),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = NativePalette.text,
                        )
                        // This line counts every course, excluded ones included, while the
                        // percentage counts only the others.
                        Text(
                            "${classe.effectif} élève(s) · ${classe.cours.size} cours",
                            fontSize = 12.sp,
                            color = NativePalette.muted,
                        )
                    }
                    // A class with no students or only excluded courses has expected 0 and shows a
                    // dash with no bar, which also keeps the division below from dividing by zero.
                    val pct = if (expected > 0) "${entered * 100 / expected} %" else "—"
                    Text(
                        pct,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = NativePalette.blue,
                    )
                    Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = NativePalette.muted)
                }
                if (expected > 0) {
                    LinearProgressIndicator(
                        progress = { entered.toFloat() / expected.toFloat() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = NativePalette.green,
                        trackColor = NativePalette.field,
                    )
                }
            }
        }
    }
    // Groupes Mineduc : une carte par classe, toutes les matières de la classe ensemble.
    val mineducFiltered = classes.mineduc.filter { m ->
        filter.isBlank() || m.classe.contains(filter, ignoreCase = true)
    }
    // Mineduc groups match on class name only; the section and its title appear only when at least
    // one group matches.
    if (mineducFiltered.isNotEmpty()) {
        NativeTitle("Primaire / Préscolaire — grille officielle", mineducFiltered.size.toString())
        mineducFiltered.forEach { m ->
            NativeCard(onClick = { onMineducSelected(m) }) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.TableChart,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = NativePalette.purple,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(m.classe, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = NativePalette.text)
                        // A type of "prescolaire" picks the Préscolaire label; any other value
                        // reads Primaire.
                        Text(
                            "${m.effectif} élève(s) · " +
                                (if (m.type == "prescolaire") "Préscolaire" else "Primaire") +
                                " · toutes les matières de la classe",
                            fontSize = 12.sp,
                            color = NativePalette.muted,
                        )
                    }
                    Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = NativePalette.muted)
                }
            }
        }
    }
}

// Lists the courses of a class with their grading progress; tapping a card selects the course.
@Suppress("DEPRECATION")
@Composable
private fun CoursList(classe: SnClasse, classes: SnClasses, onCours: (SnCours) -> Unit) {
    // The count covers all of the class's courses, including those excluded from exams.
    NativeTitle("Cours à évaluer", classe.cours.size.toString())
    classe.cours.forEach { co ->
        NativeCard(onClick = { onCours(co) }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Excluded courses get a muted icon and show no scale or weight line.
                    Icon(Icons.Rounded.MenuBook, null, tint = if (co.excluExamen) NativePalette.muted else NativePalette.blue, modifier = Modifier.size(22.dp))
                    Column(Modifier.weight(1f)) {
                        Text(co.cours, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Other courses show the period kind, the maximum and the weight through
                        // fmtN, e.g. "Contrôle · sur 20 · pondération 2".
                        Text(
                            if (co.excluExamen) "Exclu des examens" else "${if (classes.periode?.examen == true) "Examen" else "Contrôle"} · sur ${fmtN(co.max)} · pondération ${fmtN(co.ponderation)}",
                            color = NativePalette.muted, fontSize = 12.sp,
                        )
                    }
                    // Turns green only when the class is not empty and evalues reaches its size; a
                    // count above the class size also reads as complete.
                    Text("${co.evalues}/${classe.effectif}", color = if (co.evalues >= classe.effectif && classe.effectif > 0) NativePalette.green else NativePalette.blue, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
                }
                if (classe.effectif > 0 && !co.excluExamen) {
                    // The ratio is clamped to 0..1, so an evalues count above the class size still
                    // draws a full bar; e.g. 18 of 24 draws 0.75.
                    LinearProgressIndicator(
                        progress = { (co.evalues.toFloat() / classe.effectif).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = NativePalette.green, trackColor = NativePalette.field,
                    )
                }
            }
        }
    }
}

/**
 * Grade sheet for one course attribution. State keyed on cours.idAttrib (sheet, error, typed
 * values, row states and row messages) starts fresh when another course opens. offline, the sync
 * job and the last sync message are remembered across courses, and search, filter and sort use
 * fixed screen-state keys shared by every course.
 */
@Composable
private fun SaisieFiche(
    repository: SaisieNotesRepository,
    cours: SnCours,
    periodeCode: String,
    onBack: () -> Unit,
    onSave: (String, String) -> Unit,
    onCentralisation: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val fiche = remember(cours.idAttrib) { mutableStateOf<SnFiche?>(null) }
    val offline = remember { mutableStateOf(false) }
    val error = remember(cours.idAttrib) { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    // values holds the text each field shows, keyed by matricule. Statistics, filters, sorting and
    // validity all read from it, not from the server's cote.
    val values = remember(cours.idAttrib) { mutableStateMapOf<String, String>() }
    // rowStates is written by loading, editing and pushSoon. rowMessages holds per-student server
    // messages from a rejected sync and is cleared on the next edit or on a successful result.
    val rowStates = remember(cours.idAttrib) { mutableStateMapOf<String, RowState>() }
    val rowMessages = remember(cours.idAttrib) { mutableStateMapOf<String, String>() }
    val query = rememberScreenState("Saisie.fiche.query") { "" }
    val filter = rememberScreenState("Saisie.fiche.filtre") { "tous" }
    val sort = rememberScreenState("Saisie.fiche.tri") { "nom" }
    // Holds the pending pushSoon job, so a new call cancels the previous one before it sends.
    val syncJob = remember { mutableStateOf<Job?>(null) }
    val lastSync = remember { mutableStateOf("") }

    val reload = reloadKey.intValue

    // Reloads when the course changes or reloadKey is bumped. A local draft wins over the server
    // note, so nothing typed is lost: a server cote of 14.0 with a draft "15,5" shows "15,5"
    // marked DRAFT.
    LaunchedEffect(cours.idAttrib, reload) {
        error.value = null
        val result = repository.fiche(cours.idAttrib)
        if (result.isSuccess) {
            val loaded = result.getOrNull()!!
            fiche.value = loaded.value
            offline.value = loaded.offline
            // The sheet's own period code is preferred; the class list's code only serves when the
            // sheet has none.
            val currentPeriode = loaded.value.periode?.code ?: periodeCode
            val drafts = repository.drafts(cours.idAttrib, currentPeriode)
            loaded.value.eleves.forEach { eleve ->
                val draft = drafts[eleve.matricule]
                values[eleve.matricule] = draft ?: eleve.cote?.fmtN().orEmpty()
                // A row in ERROR that still has a draft keeps ERROR across reloads, so the
                // rejection stays visible. Every other row is recomputed from its draft, its
                // server note or neither.
                if (rowStates[eleve.matricule] != RowState.ERROR || draft == null) {
                    rowStates[eleve.matricule] = when {
                        draft != null -> RowState.DRAFT
                        eleve.cote != null -> RowState.SAVED
                        else -> RowState.EMPTY
                    }
                }
            }
        }
        // On failure, fiche keeps its previous value, so the error notice below appears only when
        // no sheet was ever loaded for this course.
        result.exceptionOrNull()?.let { error.value = it.userFacingMessage() }
    }

    val currentFiche = fiche.value
    // Period used for drafts and syncing from here on; before the sheet loads, it is the class
    // list's code.
    val periode = currentFiche?.periode?.code ?: periodeCode

    // Waits first, then every 20 seconds replays this course's drafts through pushSoon, which adds
    // its own 1.2 s wait. The loop ends when the course changes or the sheet leaves composition.
    LaunchedEffect(cours.idAttrib) {
        // Rejoue régulièrement les brouillons en attente.
        while (true) {
            delay(20_000)
            if (repository.drafts(cours.idAttrib, periode).isNotEmpty())
                pushSoon(scope, syncJob, repository, cours, periode, rowStates, rowMessages, lastSync)
        }
    }

    NativePage(
        eyebrow = cours.cours,
        onBack = onBack,
        title = currentFiche?.classe?.trim(),
        actions = {
            IconBtn(Icons.Rounded.Check, "Tout enregistrer") {
                // Sends every local draft of this course and period after pushSoon's short wait.
                pushSoon(scope, syncJob, repository, cours, periode, rowStates, rowMessages, lastSync)
            }
            IconBtn(Icons.Rounded.Refresh, "Actualiser") {
                // Bumping the key reruns the loading effect, and drafts are applied again over the
                // fresh server notes.
                reloadKey.intValue += 1
            }
        },
    ) {
        // Three-way choice: an error notice when no sheet is loaded and an error exists, otherwise
        // the loaded sheet, otherwise the loading placeholder.
        error.value?.takeIf { currentFiche == null }?.let { NativeNotice(it, error = true, onAction = { reloadKey.intValue += 1 }) }
            ?: currentFiche?.let { loaded ->
                NativeCard(tone = NativePalette.blue) {
                    FicheCardContent(loaded)
                }
                if (offline.value)
                    NativeNotice("Hors connexion : vos notes sont gardées en brouillon et partiront automatiquement.")
                // When the server closes entry, the reason card shows and every grade field below
                // is disabled.
                if (!loaded.saisie)
                    NativeCard(tone = NativePalette.pink) {
                        FicheSaisieWarning(loaded)
                    }

                // Statistics use only values that parse after turning a comma into a dot and that
                // fall in 0..max. For example, "12,5" counts as 12.5, while "25" on a 20-point
                // sheet or "1.2.3" is left out.
                val validNotes = loaded.eleves.mapNotNull { values[it.matricule]?.replace(',', '.')?.toDoubleOrNull() }
                    .filter { it in 0.0..loaded.max }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Stat("Effectif", loaded.eleves.size.toString(), NativePalette.blue, Modifier.weight(1f))
                    Stat("Évalués", validNotes.size.toString(), NativePalette.green, Modifier.weight(1f))
                    Stat("Min", validNotes.minOrNull()?.fmtN() ?: "—", NativePalette.pink, Modifier.weight(1f))
                    Stat("Max", validNotes.maxOrNull()?.fmtN() ?: "—", NativePalette.purple, Modifier.weight(1f))
                    Stat("Moy.", if (validNotes.isEmpty()) "—" else validNotes.average().fmtN(), NativePalette.orange, Modifier.weight(1f))
                }
                // Shows the latest pushSoon outcome; it stays empty until the first sync.
                if (lastSync.value.isNotBlank())
                    Text(lastSync.value, color = NativePalette.muted, fontSize = 12.sp)

                val queryValue = query.value
                NativeSearchField(queryValue, { query.value = it }, "Rechercher un élève…")
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("tous" to "Tous", "evalues" to "Évalués", "restants" to "Non évalués").forEach { (key, label) ->
                        Chip(label, filter.value == key) { filter.value = key }
                    }
                    Chip("Tri : nom", sort.value == "nom") { sort.value = "nom" }
                    Chip("Tri : note", sort.value == "note") { sort.value = "note" }
                }
                // withIndex runs before filtering and sorting, so the number at the start of each
                // row stays the student's position in the server list.
                val filteredStudents = loaded.eleves.withIndex()
                    .filter { entry ->
                        val eleve = entry.value
                        // Search matches the full name or the matricule, ignoring case.
                        queryValue.trim().isBlank() || eleve.nomComplet.contains(queryValue.trim(), true) || eleve.matricule.contains(queryValue.trim(), true)
                    }
                    .filter { entry ->
                        val eleve = entry.value
                        // The chips look at raw text: "evalues" keeps any non-blank entry, invalid
                        // ones included, so its row count can differ from the Évalués stat.
                        val raw = values[eleve.matricule].orEmpty()
                        when (filter.value) {
                            "evalues" -> raw.isNotBlank()
                            "restants" -> raw.isBlank()
                            else -> true
                        }
                    }
                    .let { items ->
                        if (sort.value == "note") {
                            // Blank or unparseable entries sort as -1.0 and land last;
                            // sortedByDescending is stable, so equal notes keep server order.
                            items.sortedByDescending { values[it.value.matricule]?.replace(',', '.')?.toDoubleOrNull() ?: -1.0 }
                        } else {
                            items
                        }
                    }
                if (filteredStudents.isEmpty()) {
                    NativeNotice("Aucun élève pour ce filtre.")
                }
                filteredStudents.forEach { indexed ->
                    val eleve = indexed.value
                    val saisie = values[eleve.matricule].orEmpty()
                    val numeric = saisie.replace(',', '.').toDoubleOrNull()
                    // Validity comes from the current text, not the stored state. A non-blank
                    // entry that does not parse, or that lies outside 0..max, shows as ERROR with
                    // a pink border and hint, whatever rowStates holds.
                    val invalid = saisie.isNotBlank() && (numeric == null || numeric !in 0.0..loaded.max)
                    val rowState = if (invalid) RowState.ERROR else rowStates[eleve.matricule] ?: RowState.EMPTY
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(NativePalette.surface)
                            .border(1.dp, if (invalid) NativePalette.pink else NativePalette.line, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text((indexed.index + 1).toString(), Modifier.width(24.dp), color = NativePalette.muted, fontSize = 12.sp)
                        Column(Modifier.weight(1f)) {
                            Text(eleve.nomComplet, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // First match wins: the range hint, then a server message, then the
                            // state label, and otherwise the matricule.
                            Text(
                                when {
                                    invalid -> "Note entre 0 et ${loaded.max.fmtN()}"
                                    rowMessages[eleve.matricule] != null -> rowMessages[eleve.matricule]!!
                                    rowState == RowState.DRAFT -> "Brouillon — envoi automatique"
                                    rowState == RowState.SENDING -> "Envoi…"
                                    rowState == RowState.SAVED -> "Enregistrée"
                                    else -> eleve.matricule
                                },
                                color = if (invalid || rowState == RowState.ERROR) NativePalette.pink else NativePalette.muted,
                                fontSize = 11.sp,
                                maxLines = 2,
                            )
                        }
                        Box(
                            Modifier
                                .width(70.dp)
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (loaded.saisie) NativePalette.soft(NativePalette.blue) else NativePalette.field),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Each edit keeps only digits, dots and commas, cut to five
                            // characters, so "12.5a" becomes "12.5". It then stores the text,
                            // clears the row's server message, writes the local draft in the
                            // background and marks the row DRAFT or EMPTY. Only a non-blank value
                            // in range schedules pushSoon; other entries stay as drafts.
                            BasicTextField(
                                value = saisie,
                                onValueChange = { newValue ->
                                    val sanitized = newValue.filter { it.isDigit() || it == '.' || it == ',' }.take(5)
                                    values[eleve.matricule] = sanitized
                                    rowMessages.remove(eleve.matricule)
                                    scope.launch { saveDraft(repository, cours, periode, eleve, sanitized) }
                                    rowStates[eleve.matricule] = if (sanitized.isBlank()) RowState.EMPTY else RowState.DRAFT
                                    val parsed = sanitized.replace(',', '.').toDoubleOrNull()
                                    if (sanitized.isNotBlank() && parsed != null && parsed in 0.0..loaded.max)
                                        pushSoon(scope, syncJob, repository, cours, periode, rowStates, rowMessages, lastSync)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp),
                                enabled = loaded.saisie,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                textStyle = TextStyle(
                                    color = if (invalid) NativePalette.pink else NativePalette.text,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                ),
                            )
                        }
                        // SENDING and EMPTY share the clock icon and differ only by tint: orange
                        // while sending, the line colour when empty. DRAFT is orange as well.
                        Icon(
                            when (rowState) {
                                RowState.DRAFT -> Icons.Rounded.CloudOff
                                RowState.SENDING -> Icons.Rounded.Schedule
                                RowState.SAVED -> Icons.Rounded.CheckCircle
                                RowState.ERROR -> Icons.Rounded.ErrorOutline
                                RowState.EMPTY -> Icons.Rounded.Schedule
                            },
                            null,
                            Modifier.size(20.dp),
                            when (rowState) {
                                RowState.SAVED -> NativePalette.green
                                RowState.ERROR -> NativePalette.pink
                                RowState.EMPTY -> NativePalette.line
                                else -> NativePalette.orange
                            },
                        )
                    }
                }
                NativeButton("Fiche de centralisation", onCentralisation, Modifier.fillMaxWidth())
            } ?: NativeLoading(rows = 5, label = "Préparation de la fiche de saisie")
    }
}

// Debounced push: waits 1.2 s after the last edit, then sends the local drafts.
private fun pushSoon(
    scope: CoroutineScope,
    state: MutableState<Job?>,
    repository: SaisieNotesRepository,
    cours: SnCours,
    per: String,
    rowStates: SnapshotStateMap<String, RowState>,
    errors: SnapshotStateMap<String, String>,
    syncMessage: MutableState<String>,
) {
    // Cancelling the previous job before launching a new one makes a burst of edits collapse into
    // a single send, 1.2 s after the last one.
    state.value?.cancel()
    state.value = scope.launch {
        delay(1200)
        // Drafts are read after the wait, so they include edits made during it; only those rows
        // are marked SENDING.
        val drafts = repository.drafts(cours.idAttrib, per)
        drafts.keys.forEach { rowStates[it] = RowState.SENDING }
        // sync answers with results per matricule. Rows marked ok become SAVED and lose their
        // message; rejected rows become ERROR with the server's message.
        val outcome = repository.sync(cours.idAttrib, per)
        outcome.onSuccess { results ->
            results.forEach { result ->
                if (result.ok) {
                    rowStates[result.matricule] = RowState.SAVED
                    errors.remove(result.matricule)
                } else {
                    rowStates[result.matricule] = RowState.ERROR
                    errors[result.matricule] = result.message
                }
            }
            // The status line is only replaced when at least one note went through; a batch that
            // is entirely rejected leaves the previous message.
            if (results.any { it.ok }) syncMessage.value = "Enregistré automatiquement"
        }.onFailure { error ->
            drafts.keys.forEach { if (rowStates[it] == RowState.SENDING) rowStates[it] = RowState.DRAFT }
            syncMessage.value = (
                if (error is ApiHttpException) error.userFacingMessage() else "Hors connexion : brouillon gardé, envoi automatique au retour du réseau."
            )
        }
    }
}

/**
 * Label and value on one row, pushed to opposite ends, with the value right-aligned and padded
 * away from the label.
 */
@Composable
private fun InfoRow(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(title, color = NativePalette.Muted, fontSize = 13.sp)
        Text(value, color = NativePalette.Text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.padding(start = 10.dp))
    }
}

/**
 * One tile of the statistics row. The caller's weight modifier makes the five tiles share the
 * width equally, and each text is kept to one line.
 */
@Composable
private fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(NativePalette.soft(color))
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = NativePalette.ink(color), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = NativePalette.Muted, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * z picks the filled blue style with white text, s is the label, and function runs on tap.
 */
@Composable
private fun Chip(s: String, z: Boolean, function: () -> Unit) {
    Text(s, modifier = Modifier.clip(RoundedCornerShape(16.dp))
        .background(if (z) NativePalette.blue else NativePalette.field)
        .clickable(onClick = function)
        .padding(
            horizontal = 12.dp, vertical = 7.dp
        ),
        color = if (z) Color.White else NativePalette.text,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// Whole numbers print without decimals; others are rounded to two decimals.
fun fmtN(v: Double): String {
    // Example: 15.0 prints "15", 12.5 prints "12.5", and 12.3456 becomes rint(1234.56) = 1235,
    // printed as "12.35". Math.rint rounds exact halves to the even neighbour.
    return if (v == Math.floor(v)) v.toLong()
        .toString() else (Math.rint(
        v * 100
    ) / 100.0).toString()
}

/**
 * Row lifecycle: EMPTY or SAVED after loading, DRAFT on edit, SENDING while pushSoon runs, then
 * SAVED or ERROR. A failed call moves SENDING back to DRAFT.
 */
private enum class RowState { SAVED, DRAFT, SENDING, ERROR, EMPTY }

/** En-tête de la fiche : classe, enseignant, période et barème. */
@Composable
private fun FicheCardContent(fiche: SnFiche) {
    // A blank teacher and a missing period show a dash; the maximum and weight go through fmtN.
    InfoRow("Classe", fiche.classe.trim())
    InfoRow("Enseignant", fiche.enseignant.ifBlank { "—" })
    InfoRow("Période", fiche.periode?.nom ?: "—")
    InfoRow("Maximum", fmtN(fiche.max))
    InfoRow("Pondération", fmtN(fiche.ponderation))
}

/** Saisie fermée : la raison donnée par le serveur. */
@Composable
private fun FicheSaisieWarning(fiche: SnFiche) {
    // A blank server reason falls back to a generic read-only message.
    Text(fiche.raison.ifBlank { "Saisie fermée : consultation uniquement." }, color = NativePalette.text, fontSize = 13.sp)
}

/**
 * Icon action tinted with the page text colour; description is passed as the icon's content
 * description.
 */
@Composable
private fun IconBtn(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick) { Icon(icon, description, tint = NativePalette.text) }
}

/** Garde la note en brouillon local (valeur vide = retirée). */
private suspend fun saveDraft(repository: SaisieNotesRepository, cours: SnCours, periode: String, eleve: SnEleve, value: String) =
    repository.setDraft(cours.idAttrib, periode, eleve.matricule, value)

/**
 * The extension and the top-level fmtN would both compile to a static fmtN(double) in the same
 * file class; the distinct JVM name avoids that clash.
 */
@JvmName("fmtNOf")
private fun Double.fmtN(): String = fmtN(this)
