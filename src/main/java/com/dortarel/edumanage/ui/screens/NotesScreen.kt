/*
 * Runs a three-step notes flow (classes, then courses, then entry) on top of a local repository, a
 * sync engine and the remote API. On first composition it shows the cached snapshot. For teachers
 * it then overlays classes and courses built from their own schedule, fetched remotely or read
 * back from a flat string kept in preferences, before asking the coordinator to sync and reloading
 * everything. Effects keyed on the sync engine's revision reload classes, courses and the
 * evaluation lock whenever data changes, and a loop requests a notes sync every 90 seconds. The
 * lock card lets admins open or close entry per period or for all periods, and a closed lock makes
 * the entry step read-only for non-admins.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalLockResponse
import com.dortarel.edumanage.data.network.MyScheduleResponse
import com.dortarel.edumanage.data.network.MyScheduleSlot
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.NoteClassSummary
import com.dortarel.edumanage.data.repository.NoteCourseSummary
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.repository.TeachingSlot
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeIcon
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.screens.notes.NotesClassListScreen
import com.dortarel.edumanage.ui.screens.notes.NotesCourseListScreen
import com.dortarel.edumanage.ui.screens.notes.NotesEntryScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.getKoin

/**
 * The onBack callback is reached from the classes step and from the loading and no-period pages;
 * deeper steps go back one level through goBackFromStep instead.
 */
@Composable
fun NotesScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val repository = remember { koin.get<DataRepository>() }
    val engine = remember { koin.get<SyncEngine>() }
    val coordinator = remember { koin.get<AutoSyncCoordinator>() }
    val scope = rememberCoroutineScope()
    // Each new revision published by the sync engine re-runs the effects keyed on dataRevision
    // below, which is how completed syncs reach the screen.
    val syncState by engine.state.collectAsState()
    val dataRevision = syncState.revision

    // Navigation state goes through rememberScreenState under fixed string keys, unlike the data
    // state below, which uses plain remember.
    var step by rememberScreenState("NotesScreen.step") { NotesStep.CLASSES }
    var selectedClass by rememberScreenState<ClassOption?>("NotesScreen.selectedClass") { null }
    var selectedSlot by rememberScreenState<TeachingSlot?>("NotesScreen.selectedSlot") { null }

    // Enseignant : ses cours viennent de son emploi du temps (API, puis cache
    // local).
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // The role is read once per composition lifetime, so a role change in preferences while the
    // screen is open is not picked up.
    val isTeacher = remember { prefs.userRole == "teacher" }
    // Stays true until the first cache load and teacher schedule load finish; it gates the loading
    // page and keeps the revision-keyed effects from loading in parallel with that first pass.
    var initialLoading by remember { mutableStateOf(true) }
    var classSummaries by remember { mutableStateOf<List<NoteClassSummary>>(emptyList()) }
    var courseSummaries by remember { mutableStateOf<List<NoteCourseSummary>>(emptyList()) }
    // Empty until loadFromCache fills it; teacher slots fall back to this value when the schedule
    // carries a blank year.
    var schoolYear by remember { mutableStateOf("") }
    var teacherSlots by remember { mutableStateOf<List<TeachingSlot>>(emptyList()) }
    // Effectif officiel par classe, fourni par le serveur.
    var effectifByClass by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // A null active period replaces the whole flow with a notice asking for a period to be
    // activated.
    var activePeriod by remember { mutableStateOf<Period?>(null) }
    var evalLock by remember { mutableStateOf<EvalLockResponse?>(null) }
    // True while a lock change is in flight; it disables the switch and makes the chips ignore
    // clicks.
    var lockBusy by remember { mutableStateOf(false) }
    // Chargement affiché tant que les cours de la classe ouverte ne sont pas
    // prêts.
    var coursesLoading by remember { mutableStateOf(false) }

    // Builds the teacher's classes from the schedule: an API answer counts if it succeeded or
    // carries slots, a non-empty answer overwrites the preferences cache, and without a usable
    // answer the cached copy is decoded instead.
    suspend fun loadTeacherSchedule() {
        val scheduleResponse = api.mySchedule()
            .getOrNull()?.takeIf { it.success || it.slots.isNotEmpty() }
        val schedule = scheduleResponse?.also { response ->
            // Cache brut : emploi du temps + année, persisté dans les
            // préférences.
            if (response.slots.isNotEmpty()) {
                prefs.teacherScheduleCache = encodeSchedule(response)
            }
        } ?: prefs.teacherScheduleCache?.let { decodeSchedule(it) } ?: return
        // Effectifs officiels : un échec laisse l'effectif à 0 plutôt que de
        // bloquer les classes.
        val effectifs = api.academicsClasses()
            .getOrNull()?.classes?.associate { it.label.trim() to it.effectif }
            ?: emptyMap()
        // Slots without a class, or with neither a course code nor a course name, are dropped;
        // code and name stand in for each other, so a slot with only the name "Maths" gets "Maths"
        // as both.
        val mine = schedule.slots
            .filter { it.classe.isNotBlank() && (it.codeCours.isNotBlank() || it.cours.isNotBlank()) }
            .map {
                TeachingSlot(
                    0,
                    it.codeCours.ifBlank { it.cours },
                    it.cours.ifBlank { it.codeCours },
                    it.classe,
                    it.classe,
                    schedule.annee.ifBlank { schoolYear },
                    10.0,
                    0,
                )
            }
            .distinctBy { it.codeSalle to it.codeCours }
        // An empty result keeps whatever classes loadFromCache already showed instead of blanking
        // the list.
        if (mine.isEmpty()) return
        teacherSlots = mine
        effectifByClass = effectifs
        // One summary per class, counting its distinct courses and taking the size from the server
        // map, else 0; 6A with Maths and French gives a count of 2, sorted by class label.
        classSummaries = mine.groupBy { it.codeSalle }
            .map { (classe, slots) ->
                NoteClassSummary(
                    ClassOption(classe, classe),
                    slots.size,
                    effectifs[classe.trim()] ?: 0,
                )
            }
            .sortedBy { it.classe.label }
    }
    // Loads the course list for the selected class; it needs a selected class and a non-blank
    // active period code, and otherwise leaves the current list untouched.
    suspend fun loadCourses() {
        val c = selectedClass ?: return
        coursesLoading = true
        try {
            val periodCode = activePeriod?.code.orEmpty()
            // Returning inside try still runs the finally block, so the loading flag is cleared
            // even when no period is set.
            if (periodCode.isBlank()) return
            // A teacher whose schedule produced no slots falls through to the repository, like any
            // other user.
            if (isTeacher && teacherSlots.isNotEmpty()) {
                // Enseignant : les cours de la classe viennent de son emploi
                // du temps.
                courseSummaries = teacherSlots
                    .filter { it.codeSalle == c.code }
                    .map {
                        // Built straight from the schedule slot with the class size looked up by
                        // trimmed class code; the other numeric fields are passed as zero.
                        NoteCourseSummary(
                            it,
                            0,
                            effectifByClass[it.codeSalle.trim()] ?: 0,
                            0.0,
                        )
                    }
                    .sortedBy { it.slot.nomCours }
            } else {
                // The repository query runs on the Default dispatcher, and the result is assigned
                // once it returns.
                courseSummaries = withContext(Dispatchers.Default) {
                    repository.noteCoursesForClass(c.code, schoolYear, periodCode)
                }
            }
        } finally {
            coursesLoading = false
        }
    }
    // Re-reads the lock for the active period and then clears lockBusy; a failed read sets
    // evalLock to null, which hides the lock card until the next successful read.
    fun refreshLock() {
        scope.launch {
            evalLock = api.evalLock(activePeriod?.code.orEmpty()).getOrNull()
            lockBusy = false
        }
    }
    /** Restaure l'affichage depuis le cache local (hors-ligne). */
    suspend fun loadFromCache() {
        // Reads year, active period and class summaries from the repository off the main
        // dispatcher.
        withContext(Dispatchers.Default) {
            schoolYear = repository.schoolYearForData()
            activePeriod = repository.activePeriod()
            // Enseignant : un affichage déjà alimenté par l'emploi du temps
            // n'est pas remplacé.
            if (!isTeacher || teacherSlots.isEmpty()) {
                classSummaries = repository.noteClassSummaries(schoolYear)
            }
        }
    }
    // Un cran en arrière dans le flux classes → cours → saisie.
    fun goBackFromStep() {
        // selectedClass is kept when returning to the class list, so picking the same class again
        // reuses its loaded courses without the loading state.
        when (step) {
            NotesStep.CLASSES -> onBack()
            NotesStep.COURSES -> { selectedSlot = null; step = NotesStep.CLASSES }
            NotesStep.ENTRY -> { selectedSlot = null; step = NotesStep.COURSES }
        }
    }

    // Order matters: cache first so something shows offline, then the teacher schedule so it
    // overrides cache-derived classes, then initialLoading is cleared, and only then the sync and
    // a second reload of both.
    LaunchedEffect(Unit) {
        // 1) Instantané local d'abord (pas d'écran vide, fonctionne hors-ligne).
        loadFromCache()
        if (isTeacher) loadTeacherSchedule()
        initialLoading = false
        // 2) Puis synchro via le coordinateur et rechargement depuis le cache.
        coordinator.syncNotes(classSummaries.isEmpty())
        loadFromCache()
        if (isTeacher) loadTeacherSchedule()
    }
    // Rafraîchissement automatique toutes les 90 s via le coordinateur, sauf
    // si une synchro est déjà en cours.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen stays composed and stops when the effect's coroutine is
        // cancelled on leaving composition; a tick is skipped while the engine reports a sync
        // running.
        while (true) {
            delay(90_000)
            if (!engine.state.value.running) {
                coordinator.syncNotes()
            }
        }
    }
    // Le verrou suit la période active.
    LaunchedEffect(activePeriod?.code, dataRevision) {
        // With no active period the lock is queried with an empty period code.
        evalLock = api.evalLock(activePeriod?.code.orEmpty()).getOrNull()
    }
    // Chaque nouvelle révision des données recharge les classes depuis le
    // cache…
    LaunchedEffect(dataRevision) { if (!initialLoading) loadFromCache() }
    // …et les cours quand la classe, l'année, la période ou les données
    // changent.
    LaunchedEffect(selectedClass, schoolYear, activePeriod, dataRevision) {
        if (!initialLoading) loadCourses()
    }

    // Local copy so the null check below lets the rest of the body use the period without further
    // checks.
    val period = activePeriod
    if (initialLoading) {
        NativePage("Saisie des notes", onBack) {
            NativeLoading()
        }
        return
    }
    if (period == null) {
        NativePage("Saisie des notes", onBack) {
            NativeNotice(
                text = "Aucune période active. Activez une période dans le logiciel de l'école. Les données se mettront à jour automatiquement."
            )
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        if (syncState.running) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                NativeNotice("Synchronisation automatique…")
            }
        }
        // Bandeau contrôle d'accès — visible à tous, switch visible que pour les admins.
        evalLock?.let { lock ->
            if (step == NotesStep.CLASSES) {
                EvalLockCard(
                    lock = lock,
                    busy = lockBusy,
                    onToggle = { open ->
                        lockBusy = true
                        scope.launch {
                            try {
                                api.setEvalLock(open = open, periode = lock.periode)
                                refreshLock()
                            } catch (e: Throwable) {
                                lockBusy = false
                            }
                        }
                    },
                    onToggleGlobal = { open ->
                        lockBusy = true
                        scope.launch {
                            try {
                                api.setEvalLock(open = open, scope = "global")
                                refreshLock()
                            } catch (e: Throwable) {
                                lockBusy = false
                            }
                        }
                    },
                )
            }
        }
        when (step) {
            NotesStep.CLASSES -> NotesClassListScreen(
                year = schoolYear,
                periodName = period.nom,
                classes = classSummaries,
                totalCourses = classSummaries.sumOf { it.courseCount },
                onSelect = { cls ->
                    if (selectedClass != cls) {
                        courseSummaries = emptyList()
                        coursesLoading = true
                    }
                    selectedClass = cls
                    step = NotesStep.COURSES
                },
                onBack = ::goBackFromStep,
            )
            NotesStep.COURSES -> {
                // Without a selected class the flow falls back to the class list and the rest of
                // this column is skipped for this composition.
                val cls = selectedClass ?: run { step = NotesStep.CLASSES; return@Column }
                NotesCourseListScreen(
                    classe = cls,
                    periodName = period.nom,
                    courses = courseSummaries,
                    onSelect = { slot ->
                        selectedSlot = slot
                        step = NotesStep.ENTRY
                    },
                    onBack = ::goBackFromStep,
                    loading = coursesLoading || (courseSummaries.isEmpty() && syncState.running),
                )
            }
            NotesStep.ENTRY -> {
                val slot = selectedSlot ?: run { step = NotesStep.COURSES; return@Column }
                val lock = evalLock
                // Entry is read-only only when a lock is known, closed, and the user is not an
                // admin; with a null lock, such as after a failed read, entry stays editable.
                val locked = lock != null && !lock.open && !lock.isAdmin
                NotesEntryScreen(
                    slot = slot,
                    periodCode = period.code,
                    periodName = period.nom,
                    repo = repository,
                    sync = engine,
                    onBack = ::goBackFromStep,
                    readOnly = locked,
                )
            }
        }
    }
}

/**
 * Green with an open padlock when entry is open, pink when locked; admins also get the period
 * switch, the all-periods chips and the recent audit lines, while others only see status text.
 */
@Composable
private fun EvalLockCard(
    lock: EvalLockResponse,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    // Raccourci admin : (dé)verrouille TOUTES les périodes d'un coup.
    onToggleGlobal: (Boolean) -> Unit,
) {
    val color = if (lock.open) NativePalette.green else NativePalette.pink
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        NativeCard(color = color) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                NativeIcon(
                    if (lock.open) Icons.Outlined.LockOpen
                    else Icons.Outlined.Lock,
                    color,
                )
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (lock.open) "Saisie des évaluations autorisée" else "Saisie verrouillée par la direction",
                        color = NativePalette.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = if (lock.isAdmin) {
                            "Période ${if (lock.periodeNom.isBlank()) lock.periode else lock.periodeNom}"
                        } else {
                            if (lock.open) "Vous pouvez saisir les notes de la période active."
                            else "Attendez l'autorisation de la direction pour saisir."
                        },
                        color = NativePalette.muted,
                        fontSize = 12.sp,
                    )
                }
                if (lock.isAdmin) {
                    Switch(
                        checked = lock.open,
                        onCheckedChange = onToggle,
                        enabled = !busy,
                        colors = SwitchDefaults.colors(checkedTrackColor = NativePalette.green),
                    )
                }
            }
            if (lock.isAdmin) {
                // « Tout autoriser / Tout verrouiller » : agit sur toutes les
                // périodes d'un coup.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Toutes les périodes",
                        modifier = Modifier.weight(1f),
                        color = NativePalette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The chip matching globalOpen is drawn filled; since the chips have no
                    // disabled state, clicks are dropped here while a change is busy.
                    NativeLockChip(
                        label = "Tout autoriser",
                        on = lock.globalOpen,
                        color = NativePalette.green,
                    ) { if (!busy) onToggleGlobal(true) }
                    NativeLockChip(
                        label = "Tout verrouiller",
                        on = !lock.globalOpen,
                        color = NativePalette.pink,
                    ) { if (!busy) onToggleGlobal(false) }
                }
                if (lock.audit.isNotEmpty()) {
                    Text(
                        "Journal des autorisations",
                        color = NativePalette.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // At most the first four audit entries are listed, each with its creation time
                    // cut to its first 16 characters.
                    lock.audit.take(4).forEach {
                        Text(
                            "${if (it.action == "open") "Autorisé" else "Verrouillé"} ${if (it.scope == "global") "(toutes)" else it.periode}${it.username}${it.createdAt.take(16)}",
                            color = NativePalette.muted,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/** Puce cliquable du bandeau de verrouillage. */
@Composable
private fun NativeLockChip(label: String, on: Boolean, color: Color, onClick: () -> Unit) {
    // A filled background with white text when on, a soft tint of the same colour with ink text
    // when off.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) color else NativePalette.soft(color))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (on) Color.White else NativePalette.ink(color), fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** Emploi du temps plat « année\nclasse\tcode\tcours\n… » pour le cache. */
private fun encodeSchedule(
    response: MyScheduleResponse,
): String = buildString {
    append(response.annee)
    response.slots.forEach {
        append('\n')
        // Tabulation et saut de ligne servent de séparateurs : on les retire
        // des valeurs.
        fun keep(value: String) = value.replace('\t', ' ').replace('\n', ' ')
        append(keep(it.classe)).append('\t').append(keep(it.codeCours)).append('\t').append(keep(it.cours))
    }
}

/** Réciproque de [encodeSchedule] ; null si le contenu est inexploitable. */
private fun decodeSchedule(
    raw: String,
): MyScheduleResponse? {
    // The cache is only written for non-empty schedules, so a well-formed entry always has the
    // year line plus at least one slot line.
    val lines = raw.split('\n')
    // A year with no slot lines decodes to null, which loadTeacherSchedule treats like a missing
    // cache.
    if (lines.size < 2) return null
    val annee = lines[0]
    val slots = lines.drop(1).mapNotNull { line ->
        val parts = line.split('\t')
        // Lines with fewer than three fields are dropped; fields after the third are ignored.
        if (parts.size < 3) return@mapNotNull null
        MyScheduleSlot(
            classe = parts[0],
            codeCours = parts[1],
            cours = parts[2],
        )
    }
    // The decoded copy is always marked successful.
    return MyScheduleResponse(success = true, annee = annee, slots = slots)
}
