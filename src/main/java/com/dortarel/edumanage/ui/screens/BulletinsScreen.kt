/*
 * Shows school report cards in three steps: a list of classes, the students of one class, then one
 * student's detail. Students and parents start on their own detail and never see the lists.
 * BulletinsScreen owns all state, loads it from the repository off the main thread, starts syncs,
 * and reloads whenever the sync engine's revision changes. The three step composables only render
 * what they are given and report choices back through callbacks. In the detail step, server
 * averages from the API replace averages computed from local notes, with server percentages
 * divided by 5 to give marks out of 20.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.AcademicsMoyenneCourse
import com.dortarel.edumanage.data.network.AcademicsMoyennesResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.BulletinClassSummary
import com.dortarel.edumanage.data.repository.BulletinStudentSummary
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.repository.StudentNote
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.platform.ShareHelper
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.native_.*
import com.dortarel.edumanage.ui.nav.rememberScreenState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import kotlin.math.round

import org.koin.compose.koinInject

@Composable
fun BulletinsScreen(onBack: () -> Unit) {
    // All collaborators come from Koin; the screen creates none of them itself.
    val repository: DataRepository = koinInject()
    val client: EduApiClient = koinInject()
    val preferences: AppPreferences = koinInject()
    val engine: SyncEngine = koinInject()
    val autoSyncCoordinator: AutoSyncCoordinator = koinInject()
    // The revision from the collected sync state keys the reload effects below, so each new
    // revision re-reads the repository.
    val syncState by engine.state.collectAsState()
    val revision = syncState.revision
    val role = preferences.userRole
    // Only the roles "student" and "parent" count as self-service; every other role, including
    // null, gets the class and student lists.
    val isSelfService = role == "student" || role == "parent"

    // The first step depends on the role: self-service users land directly on DETAIL, everyone
    // else on CLASSES.
    var step by rememberScreenState("BulletinsScreen.step") { if (isSelfService) BulletinStep.DETAIL else BulletinStep.CLASSES }
    // Stays true until the first local load finishes; it blanks the page and stops the other
    // effects from loading at the same time.
    var initialLoad by remember { mutableStateOf(true) }
    var schoolYear by remember { mutableStateOf("") }
    var periods by remember { mutableStateOf<List<Period>>(emptyList()) }
    var classSummaries by remember { mutableStateOf<List<BulletinClassSummary>>(emptyList()) }
    var selectedClass by rememberScreenState<ClassOption?>("BulletinsScreen.selectedClass") {
        null
    }
    var selectedStudent by rememberScreenState<Student?>("BulletinsScreen.selectedStudent") {
        // For self-service the student is looked up from the stored matricule; with no matricule
        // or no match it stays null and the detail step shows its unavailable notice.
        if (isSelfService) preferences.matricule?.let { repository.findStudent(it) } else null
    }
    var notes by remember { mutableStateOf<List<StudentNote>>(emptyList()) }
    // Empty means all periods; otherwise it holds a period code when set from a chip, and either a
    // name or a code is matched against it.
    var periodFilter by remember { mutableStateOf("") }
    var studentSummaries by remember { mutableStateOf<List<BulletinStudentSummary>>(emptyList()) }

    // Reads the school year first because the class summaries are queried for that year; for
    // self-service it also refreshes the student and their notes in the same pass.
    suspend fun reloadClasses() {
        withContext(Dispatchers.Default) {
            schoolYear = repository.schoolYearForData()
            periods = repository.periods()
            classSummaries = repository.bulletinClassSummaries(schoolYear)
            if (isSelfService) {
                selectedStudent = preferences.matricule?.let { repository.findStudent(it) }
                notes = selectedStudent?.let { repository.notesForStudent(it.matricule) }.orEmpty()
            }
        }
    }

    suspend fun reloadStudents() {
        // Does nothing when no class is chosen, so the current list stays as it is.
        val classe = selectedClass ?: return
        studentSummaries = withContext(Dispatchers.Default) {
            repository.bulletinStudentsForClass(classe.code, schoolYear)
        }
    }

    suspend fun reloadDetail() {
        // Does nothing when no student is chosen, so the current notes stay as they are.
        val student = selectedStudent ?: return
        notes = withContext(Dispatchers.Default) {
            repository.notesForStudent(student.matricule)
        }
    }

    // Startup order: show local data, end initialLoad, sync, then reload. The sync is forced only
    // when the first load found no classes and no notes, and the step's own list is refreshed
    // after it.
    LaunchedEffect(Unit) {
        reloadClasses()
        initialLoad = false
        autoSyncCoordinator.syncBulletins(
            force = classSummaries.isEmpty() && notes.isEmpty(),
        )
        reloadClasses()
        if (step == BulletinStep.STUDENTS) reloadStudents()
        if (step == BulletinStep.DETAIL) reloadDetail()
    }

    LaunchedEffect(revision) {
        // Skips revisions that arrive before startup finishes, because the startup effect reloads
        // everything after its own sync.
        if (initialLoad) return@LaunchedEffect
        reloadClasses()
        when (step) {
            BulletinStep.STUDENTS -> reloadStudents()
            BulletinStep.DETAIL -> reloadDetail()
            BulletinStep.CLASSES -> Unit
        }
    }

    // Reruns when the chosen class or year changes, such as right after a class is picked; the
    // step check keeps it idle on the other steps.
    LaunchedEffect(selectedClass, schoolYear, revision) {
        if (!initialLoad && step == BulletinStep.STUDENTS) {
            reloadStudents()
        }
    }

    // Reruns when another student is chosen; it loads notes only on the detail step.
    LaunchedEffect(selectedStudent, revision) {
        if (!initialLoad && step == BulletinStep.DETAIL) {
            reloadDetail()
        }
    }

    // Background refresh every two minutes while no sync is running.
    LaunchedEffect(Unit) {
        while (true) {
            delay(120_000)
            // Reads engine.state.value directly because this long-running loop needs the current
            // state, not the value captured at launch.
            if (!engine.state.value.running) {
                autoSyncCoordinator.syncBulletins()
            }
        }
    }

    // Self-service users leave the screen from DETAIL because they have no list to return to.
    // Going back to CLASSES clears the class and its summaries so the next class never shows the
    // old list first.
    fun handleBack() {
        when (step) {
            BulletinStep.DETAIL -> {
                if (isSelfService) {
                    onBack()
                } else {
                    step = BulletinStep.STUDENTS
                    selectedStudent = null
                }
            }
            BulletinStep.STUDENTS -> {
                step = BulletinStep.CLASSES
                selectedClass = null
                studentSummaries = emptyList()
            }
            BulletinStep.CLASSES -> onBack()
        }
    }

    // During the first load only an empty page with a working back button is drawn; the return
    // skips all step content.
    if (initialLoad) {
        NativePage(title = "Bulletins", onBack = onBack, scrollable = false) { }
        return
    }

    when (step) {
        BulletinStep.CLASSES -> BulletinClassStep(
            schoolYear = schoolYear,
            classes = classSummaries,
            isSyncing = syncState.running,
            onBack = ::handleBack,
            onSelectClass = { summary ->
                selectedClass = summary.classe
                step = BulletinStep.STUDENTS
            },
        )
        BulletinStep.STUDENTS -> BulletinStudentsStep(
            schoolYear = schoolYear,
            classe = selectedClass,
            students = studentSummaries,
            isSyncing = syncState.running,
            onBack = ::handleBack,
            onSelectStudent = { summary ->
                selectedStudent = summary.student
                step = BulletinStep.DETAIL
            },
        )
        BulletinStep.DETAIL -> BulletinDetailStep(
            client = client,
            student = selectedStudent,
            schoolYear = schoolYear,
            periods = periods,
            notes = notes,
            periodFilter = periodFilter,
            onSelectPeriod = { periodFilter = it },
            isSyncing = syncState.running,
            onBack = ::handleBack,
        )
    }
}

@Composable
private fun BulletinClassStep(
    schoolYear: String,
    classes: List<BulletinClassSummary>,
    isSyncing: Boolean,
    onBack: () -> Unit,
    onSelectClass: (BulletinClassSummary) -> Unit,
) {
    var search by remember { mutableStateOf("") }
    // Recomputed only when the classes or the search change. The query is trimmed and lowercased
    // and matches a substring of the label or code, so "6e" matches a class labelled "6e A".
    val filtered = remember(classes, search) {
        val q = search.trim().lowercase()
        if (q.isBlank()) classes
        else classes.filter {
            it.classe.label.lowercase().contains(q) ||
                it.classe.code.lowercase().contains(q)
        }
    }
    // Counts evaluated students across all classes, whatever the search filter shows.
    val totalStudents = classes.sumOf { it.evaluatedCount }
    NativePage(
        title = "Bulletins",
        onBack = onBack,
        summary = "Année $schoolYear · $totalStudents élève(s) noté(s)",
        scrollable = false,
    ) {
        SyncBanner(isSyncing)
        // With no classes, return@NativePage ends the page content after the notice, so no search
        // field or list appears.
        if (classes.isEmpty()) {
            NativeNotice("Aucune classe pour $schoolYear. La synchronisation reprendra automatiquement.")
            return@NativePage
        }
        NativeSearchField(value = search, onValueChange = { search = it }, hint = "Rechercher une classe…")
        NativeTitle("Classes", "${filtered.size} classe(s)")
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by class code.
            uniqueItems(filtered, { it.classe.code }) { summary ->
                val pct = summary.avgPercent
                // An average of exactly 0 counts as no data and shows "—" in grey.
                val hasData = pct > 0.0
                NativeListRow(
                    title = summary.classe.label,
                    subtitle = "${summary.evaluatedCount} élève(s)",
                    leadingIcon = Icons.Rounded.MenuBook,
                    leadingTint = Color(0xFF9C6D18),
                    trailingValue = if (hasData) {
                        "${formatNativePercentValue(pct, decimals = 1)} %"
                    } else {
                        "—"
                    },
                    trailingTint = when {
                        // Order matters: passRate90 wins before the percent bands. Otherwise 72 is
                        // green, 55 is amber and 45 is red.
                        !hasData -> nativeThemeBase().textSecondary
                        summary.passRate90 -> Color(0xFFB67A2C)
                        pct >= 70.0 -> Color(0xFF237A55)
                        pct >= 50.0 -> Color(0xFFB68B2C)
                        else -> Color(0xFFB3472E)
                    },
                    onClick = { onSelectClass(summary) },
                )
            }
        }
    }
}

@Composable
private fun BulletinStudentsStep(
    schoolYear: String,
    classe: ClassOption?,
    students: List<BulletinStudentSummary>,
    isSyncing: Boolean,
    onBack: () -> Unit,
    onSelectStudent: (BulletinStudentSummary) -> Unit,
) {
    var search by remember { mutableStateOf("") }
    // Same search rules as the class step, matched on the student's full name or matricule.
    val filtered = remember(students, search) {
        val q = search.trim().lowercase()
        if (q.isBlank()) students
        else students.filter {
            it.student.fullName.lowercase().contains(q) ||
                it.student.matricule.lowercase().contains(q)
        }
    }
    NativePage(
        title = classe?.label ?: "Élèves",
        onBack = onBack,
        summary = "Année $schoolYear · ${students.size} élève(s)",
        scrollable = false,
    ) {
        SyncBanner(isSyncing)
        NativeSearchField(value = search, onValueChange = { search = it }, hint = "Rechercher un élève…")
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            uniqueItems(filtered, { it.student.matricule }) { summary ->
                NativeCard(modifier = Modifier.clickable { onSelectStudent(summary) }) {
                        NativeKeyValue(
                            label = summary.student.fullName,
                            value = if (summary.noteCount > 0) {
                                avgText(summary.average)
                            } else {
                                "—"
                            },
                            valueTint = gradeTint(summary.average),
                        )
                    }
            }
        }
    }
}

@Composable
private fun BulletinDetailStep(
    client: EduApiClient,
    student: Student?,
    schoolYear: String,
    periods: List<Period>,
    notes: List<StudentNote>,
    periodFilter: String,
    onSelectPeriod: (String) -> Unit,
    isSyncing: Boolean,
    onBack: () -> Unit,
) {
    // A note is kept when its period equals the filter or contains it, ignoring case; an empty
    // filter keeps every note.
    val filteredNotes = remember(notes, periodFilter) {
        if (periodFilter.isBlank()) notes
        else notes.filter { it.periode == periodFilter || it.periode.contains(periodFilter, ignoreCase = true) }
    }

    // Keyed like the effect below, so a new student or period clears the old server result while
    // the new request runs.
    var apiBulletin by remember(student?.matricule, periodFilter) {
        mutableStateOf<AcademicsMoyennesResponse?>(null)
    }
    LaunchedEffect(student?.matricule, periodFilter) {
        // No request is made without a class (salle). A filter is turned into a period code by
        // name or code, falling back to the raw filter, and no filter asks for "Général".
        apiBulletin = if (student == null || student.salle.isBlank()) {
            null
        } else {
            val code = if (periodFilter.isNotBlank()) {
                periods.firstOrNull { it.nom == periodFilter || it.code == periodFilter }?.code
                    ?: periodFilter
            } else {
                "Général"
            }
            // getOrNull turns a failed call into null, which makes the averages fall back to the
            // local notes.
            client.academicsMoyennes(student.salle, code, student.matricule).getOrNull()
        }
    }

    // Only the first student entry of the response is used.
    val av = apiBulletin?.students?.firstOrNull()
    val average = when {
        // Server percent to a mark out of 20: 70 gives 14.0. Locally it is the plain mean of the
        // filtered cotes, so 12 and 15 give 13.5.
        av != null -> av.pourc / 5.0
        filteredNotes.isNotEmpty() -> filteredNotes.map { it.cote }.average()
        else -> null
    }

    // Server courses are matched to local notes by exact course name; an unmatched course falls
    // back to its local mean.
    val serverCourseByName = av?.courses?.associateBy { it.nomCours }.orEmpty()
    val byCourse = remember(filteredNotes) {
        // groupBy keeps courses in the order their first note appears, which sets the order of the
        // cards and the shared text.
        filteredNotes.groupBy { it.cours }
    }

    val shareHelper: ShareHelper = koinInject()

    NativePage(
        title = student?.fullName ?: "Bulletin",
        onBack = onBack,
        summary = buildString {
            // Builds a summary such as "matricule · class · year", with " · " after each present
            // part.
            student?.matricule?.let { append(it); append(" · ") }
            student?.salle?.let { append(it); append(" · ") }
            append(schoolYear)
        },
    ) {
        SyncBanner(isSyncing)
        // Without a student the page shows only the notice and stops there.
        if (student == null) {
            NativeNotice(
                "Bulletin indisponible. Synchronisez depuis l'accueil pour charger les résultats.",
            )
            return@NativePage
        }

        FadeInUp {
            NativeCard {
                Text("Moyenne générale", fontWeight = FontWeight.Medium)
                if (average != null) {
                    BulletinGradePill(average, selected = true)
                } else {
                    Text("—")
                }
            }
        }

        FadeInUp(20) {
            NativeCard(
                modifier = Modifier.clickable {
                    // The text is built at click time from the current average, filter and
                    // courses, so it matches what is on screen.
                    shareHelper.shareText(
                        buildBulletinPvText(student, schoolYear, periodFilter, average, byCourse, serverCourseByName),
                    )
                },
            ) {
                Text("Partager le bulletin", fontWeight = FontWeight.Medium)
            }
        }

        // "Toutes" clears the filter. A period chip stores the code, and a chip is selected when
        // the filter equals its name or its code.
        if (periods.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    BulletinPeriodChip(
                        label = "Toutes",
                        selected = periodFilter.isBlank(),
                        onClick = { onSelectPeriod("") },
                    )
                }
                uniqueItems(periods, { it.code }) { period ->
                    BulletinPeriodChip(
                        label = period.nom,
                        selected = periodFilter == period.nom || periodFilter == period.code,
                        onClick = { onSelectPeriod(period.code) },
                    )
                }
            }
        }

        // Only courses with local notes are listed; a course present only in the server response
        // gets no card.
        NativeTitle("Résultats par cours", "${byCourse.size} cours")
        if (byCourse.isEmpty()) {
            NativeNotice("Aucune note. Les résultats apparaîtront ici après synchronisation avec le cloud.")
        } else {
            byCourse.forEach { (cours, list) ->
                val courseAvg = serverCourseByName[cours]?.let { it.pct / 5.0 }
                    ?: list.map { it.cote }.average()
                NativeCard {
                        NativeKeyValue(
                            label = cours,
                            value = gradeText(courseAvg),
                            valueTint = gradeTint(courseAvg),
                        )
                    }
            }
        }
    }
}

@Composable
private fun SyncBanner(isSyncing: Boolean) {
    // Shows the notice only while a sync is running.
    if (isSyncing) {
        NativeNotice("Mise à jour cloud…")
    }
}

@Composable
internal fun BulletinPeriodChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip is blue with white text; the others use the field colour with normal text.
    val background = if (selected) NativePalette.blue else NativePalette.field
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else NativePalette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Marks out of 20: 14 and above green, 10 up to 14 orange, below 10 pink; no average means no
 * tint. For example 13.99 is orange.
 */
internal fun gradeTint(avg: Double?): Color? {
    if (avg == null) return null
    return when {
        avg >= 14 -> NativePalette.green
        avg >= 10 -> NativePalette.orange
        else -> NativePalette.pink
    }
}

@Composable
internal fun BulletinGradePill(avg: Double, selected: Boolean = false) {
    // Uses the same bands as gradeTint; change both together so the pill and the list agree.
    val tint = when {
        avg >= 14 -> NativePalette.green
        avg >= 10 -> NativePalette.orange
        else -> NativePalette.pink
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Marks of 16 and above also get the premium icon in the orange ink colour.
        if (avg >= 16) {
            Icon(
                imageVector = Icons.Rounded.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.padding(end = 0.dp),
                tint = NativePalette.ink(NativePalette.orange),
            )
        }
        // The selected (larger) pill uses more padding and a 14 sp font instead of 12 sp.
        Text(
            text = "${formatGrade(avg)}/20",
            modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(NativePalette.soft(tint))
                .padding(horizontal = if (selected) 12.dp else 8.dp, vertical = if (selected) 8.dp else 4.dp),
            color = NativePalette.ink(tint),
            fontSize = if (selected) 14.sp else 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Plain text for sharing. The period line shows the raw filter, often a code, or "Toutes". Each
 * course adds a line such as "- Math : 13.5/20", then its notes as "12 (T1) · 15 (T2)".
 */
internal fun buildBulletinPvText(
    student: Student,
    year: String,
    periodFilter: String,
    average: Double?,
    byCourse: Map<String, List<StudentNote>>,
    serverCourseByName: Map<String, AcademicsMoyenneCourse>,
): String = buildString {
    appendLine("Élève : ${student.fullName}")
    appendLine("Matricule : ${student.matricule}")
    appendLine("Classe : ${student.salle}")
    appendLine("Année scolaire : $year")
    appendLine("Période : ${periodFilter.ifBlank { "Toutes" }}")
    appendLine("Moyenne générale : ${average?.let { "${formatGrade(it)}/20" } ?: "—"}")
    appendLine()
    appendLine("Résultats par cours (${byCourse.size}) :")
    byCourse.forEach { (cours, list) ->
        val courseAvg = serverCourseByName[cours]?.let { it.pct / 5.0 }
            ?: list.map { it.cote }.average()
        appendLine("- $cours : ${formatGrade(courseAvg)}/20")
        appendLine("  ${list.joinToString(" · ") { "${formatGrade(it.cote)} (${it.periode})" }}")
    }
}

/** Moyenne sur 20, ou « — » sans moyenne. */
private fun avgText(avg: Double?): String = avg?.let(::gradeText) ?: "—"

/**
 * Always adds the "/20" suffix; avgText adds the dash for a missing value.
 */
private fun gradeText(v: Double): String = "${formatGrade(v)}/20"

internal fun formatGrade(v: Double): String {
    // Rounds to two decimals: 12.349 becomes 1234.9, then 1235, then 12.35.
    // Whole values drop the decimal part, so 14.0 prints as "14" and 12.5 stays "12.5".
    val rounded = round(v * 100) / 100.0
    // A value with no fractional part goes through toLong so it prints without ".0".
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
}
