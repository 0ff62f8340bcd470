/*
 * Shows the students of one chosen class, with a search box and a tap-through to each student's
 * record. The reload step gets the school year, the class list and the enrollment counts from the
 * academics API, or from the repository when the API gives nothing. It then picks a valid class
 * and loads that class's roster through rosterFor. Several effects share the same state and are
 * gated by initialLoad. They run in this order: a first reload, a student sync, a second reload,
 * then refreshes on sync revisions, on class or year changes, and on a two-minute timer.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPersonAvatar
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.components.uniqueItemsIndexed
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.getKoin

/** Roster from the academics API; falls back to the local database when unavailable or empty. */
internal suspend fun rosterFor(client: EduApiClient, repo: DataRepository, schoolYear: MutableState<String>, classCode: String): List<Student> {
    // getOrNull turns a failed call into null, so a network error and an empty class both take the
    // repository path below.
    val resolved = client.academicsRoster(classCode).getOrNull()
    if (resolved != null && resolved.eleves.isNotEmpty()) {
        // Every mapped student gets the year from the response, not the screen's schoolYear state.
        val annee = resolved.annee
        // A blank photo becomes null, and the guardian fields fill the parent name and phone.
        return resolved.eleves.map { brief ->
            Student(brief.matricule, brief.nom, brief.postnom, brief.prenom,
                brief.classe, annee,
                photo = brief.photo.takeIf { it.isNotBlank() },
                sexe = brief.sexe, dateNaissance = brief.dateNaissance,
                parentNom = brief.tuteur, parentTelephone = brief.telephoneTuteur)
        }
    }
    // The year is read from the state at call time, so it sees the value reload wrote just before.
    return repo.studentsOfClass(classCode, schoolYear.value)
}

/** Liste des élèves par classe, avec photos. */
@Composable
fun StudentsByClassScreen(
    onBack: () -> Unit,
    onOpenDossier: (Student) -> Unit = {},
) {
    // Each dependency is wrapped in remember, so Koin is asked only once for each composition of
    // this screen.
    val koin = getKoin()
    val repo: DataRepository = remember { koin.get() }
    val client: EduApiClient = remember { koin.get() }
    val sync: SyncEngine = remember { koin.get() }
    val coordinator: AutoSyncCoordinator = remember { koin.get() }
    val syncState by sync.state.collectAsState()
    // A change in revision restarts the LaunchedEffect keyed on it.
    val revision = syncState.revision

    // While this is true, the screen draws an empty scaffold, and the revision and selection
    // effects do nothing.
    var initialLoad by remember { mutableStateOf(true) }
    // The state object is kept as well as the delegate, so rosterFor can read the current year
    // while it is running.
    val schoolYearState = remember { mutableStateOf("") }
    var schoolYear by schoolYearState
    var classes by remember { mutableStateOf<List<ClassOption>>(emptyList()) }
    var enrollments by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // The selected class survives navigation.
    var selected by rememberScreenState<ClassOption?>(
        "StudentsByClassScreen.selectedClass",
    ) { null }
    var roster by remember { mutableStateOf<List<Student>>(emptyList()) }
    var query by remember { mutableStateOf("") }

    // Fills the year, classes, enrollments, selection and roster in that order; each later step
    // uses the earlier results.
    suspend fun reload() {
        withContext(Dispatchers.Default) {
            // The repository year is the default, and a non-blank API year replaces it.
            schoolYear = repo.schoolYearForData()
            // Classes and enrollments from the API; the local database is the fallback.
            val resolved = client.academicsClasses().getOrNull()
            if (resolved != null && resolved.classes.isNotEmpty()) {
                if (resolved.annee.isNotBlank()) schoolYear = resolved.annee
                classes = resolved.classes.map { ClassOption(it.code, it.label) }
                // If two classes share a code, the later count wins.
                enrollments = resolved.classes.associate { it.code to it.effectif }
            } else {
                classes = repo.classOptionsWithEnrollments(schoolYear)
                enrollments = repo.enrollmentByClass(schoolYear)
            }
            // A selection that survived navigation is kept if its code still exists; otherwise the
            // first class is chosen, or null when the list is empty.
            if (selected == null || classes.none { it.code == selected?.code }) {
                selected = classes.firstOrNull()
            }
            val code = selected?.code
            // With no selection, the roster is cleared without any fetch.
            val fetched = code?.let { rosterFor(client, repo, schoolYearState, it) } ?: emptyList()
            // If a chip was tapped during the fetch, the result belongs to the old class and is
            // dropped. Example: a fetch for 6A finishes after 6B was chosen, so 6B's roster is not
            // overwritten.
            if (selected?.code == code) roster = fetched
        }
    }

    // The first reload shows whatever data exists right away. Clearing initialLoad lets the other
    // effects run. The sync gets true when no classes were found, and the second reload picks up
    // what the sync brought in.
    LaunchedEffect(Unit) {
        reload()
        initialLoad = false
        coordinator.syncStudents(classes.isEmpty())
        reload()
    }
    // Skipped during the first load, because the first effect already reloads after its sync.
    LaunchedEffect(revision) {
        if (!initialLoad) {
            reload()
        }
    }
    // Reload's own writes to selected and schoolYear also retrigger this effect once initialLoad
    // is false. Every re-fetch here clears the search; sync revisions refresh the roster through
    // reload instead.
    LaunchedEffect(selected, schoolYear) {
        if (!initialLoad) {
            roster = withContext(Dispatchers.Default) {
                // With no class selected, the block returns an empty list and no fetch happens.
                rosterFor(client, repo, schoolYearState, selected?.code ?: return@withContext emptyList())
            }
            // The old search text would not match the new roster, so it is cleared.
            query = ""
        }
    }
    LaunchedEffect(Unit) {
        // Background refresh every two minutes unless a sync is already running.
        while (true) {
            // The loop ends only when the effect is cancelled, which happens when the screen
            // leaves composition.
            delay(120_000)
            // Reads the state flow directly, because the collected syncState inside this
            // long-running loop would be stale.
            if (!sync.state.value.running) coordinator.syncStudents()
        }
    }

    // Recomputed only when roster or query changes. Example: the query " Ka " becomes "ka" and
    // matches any name or matricule containing it, in any letter case.
    val filtered = remember(roster, query) {
        val q = query.trim().lowercase()
        if (q.isBlank()) roster else roster.filter {
            it.fullName.lowercase().contains(q) || it.matricule.lowercase().contains(q)
        }
    }
    // A school-wide total over every class's count, not just the selected class.
    val total = enrollments.values.sum()
    // Until the first reload finishes, only the title and back action are drawn.
    if (initialLoad) return EduScreenScaffold("Liste des élèves", onBack, scrollable = false) { }
    EduScreenScaffold("Liste des élèves", onBack, "Année $schoolYear · $total inscrit(s)", scrollable = false) {
        EduAutoBanner(if (syncState.running) "Mise à jour cloud…" else null,
            EduColors.primary, Icons.Outlined.Refresh)
        // With no classes there is nothing to select, so the rest of the content is skipped.
        if (classes.isEmpty()) {
            EduEmptyState("Aucune classe", "Aucune inscription pour $schoolYear. " +
                "La synchronisation reprendra automatiquement.", Icons.Outlined.Groups)
            return@EduScreenScaffold
        }
        // Vue d'ensemble de la classe sélectionnée.
        FadeInUp {
            // Gets both the filtered list and the full roster, so it can show the class size and
            // the shown count side by side.
            RosterSummary(filtered, total, selected, roster, schoolYear)
        }
        FadeInUp(30) {
            ClassChips(classes, selected, enrollments) {
                selected = it
            }
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips are keyed by class code, so selecting a chip or reloading the list does not
            // mix up chip identities.
            uniqueItems(classes, { it.code }) { option ->
                ClassChip(option, option.code == selected?.code, enrollments[option.code] ?: 0) {
                    selected = option
                }
            }
        }
        // With no class selected, the placeholder is just the ellipsis.
        EduSearchField(query, { query = it }, Modifier.fillMaxWidth(),
            placeholder = "Rechercher dans ${selected?.label ?: ""}…")
        // Compares the search result with the full roster of the selected class.
        Text("${filtered.size} affiché(s) sur ${roster.size}",
            color = EduColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            // Rows are keyed by matricule.
            uniqueItemsIndexed(filtered, { _, student -> student.matricule }) { _, student ->
                StudentListRow(student) { onOpenDossier(student) }
            }
        }
    }
}

/** Vue d'ensemble de la classe sélectionnée : effectif, élèves affichés, total de l'école. */
@Composable
private fun RosterSummary(
    filtered: List<Student>,
    totalStudents: Int,
    selectedClass: ClassOption?,
    roster: List<Student>,
    schoolYear: String,
) {
    // The big number is the number of roster rows, which can differ from the enrollment count
    // shown on the chip. A blank year shows as "année active".
    EduGradientHero(
        title = selectedClass?.label ?: "Classe",
        value = roster.size.toString(),
        subtitle = "Élèves inscrits (${schoolYear.ifBlank { "année active" }})",
        icon = Icons.Outlined.Groups,
        gradient = listOf(EduColors.NavyDeep, EduColors.Indigo, EduColors.Primary),
        stats = listOf(
            "Affichés" to filtered.size.toString(),
            "Total école" to totalStudents.toString(),
        ),
    )
}

/** En-tête des classes ; la pastille n'apparaît que pour une classe sélectionnée. */
@Composable
private fun ClassChips(
    classes: List<ClassOption>,
    selectedClass: ClassOption?,
    enrollments: Map<String, Int>,
    onSelect: (ClassOption) -> Unit,
) {
    // The title sits on the left and the selected class's count pill on the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EduSectionTitle("Classes", trailing = "${classes.size} classe(s)")
        selectedClass?.let { selected ->
            // A code missing from enrollments counts as zero.
            val count = enrollments[selected.code] ?: 0
            EduStatusPill("$count élève(s)", EduColors.Primary)
        }
    }
}

/**
 * Draws one chip whose label carries the count, for example "6A (32)".
 */
@Composable
private fun ClassChip(option: ClassOption, selected: Boolean, count: Int, onClick: () -> Unit) {
    EduChip(label = "${option.label} ($count)", selected = selected, onClick = onClick)
}

/**
 * Draws one student card with the avatar, name, matricule and a class-and-year line; tapping the
 * card calls onClick.
 */
@Composable
private fun StudentListRow(student: Student, onClick: () -> Unit) {
    EduCard(onClick = onClick, modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The avatar gets the full name along with the photo, which may be null.
            EduPersonAvatar(student.fullName, student.photo,
                size = 42.dp, tint = EduColors.indigo)
            // The weight makes the text column take the leftover width, so a long name is cut with
            // an ellipsis instead of pushing the icons off.
            Column(Modifier.weight(1f)) {
                Text(student.fullName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(student.matricule, color = EduColors.textMuted, fontSize = 12.sp)
                // Empty parts are dropped before joining. Example: salle "B2" and a blank annee
                // give "Classe B2" with no separator.
                Text(listOf(
                    student.salle.takeIf { it.isNotBlank() }?.let { "Classe $it" } ?: "",
                    student.annee.takeIf { it.isNotBlank() }?.let { "Année $it" } ?: "",
                ).filter { it.isNotBlank() }.joinToString(" · "), color = EduColors.textMuted, fontSize = 11.sp)
            }
            // The icons are decorative, so they have no content description.
            Icon(Icons.Outlined.Person, null, Modifier.padding(end = 4.dp),
                tint = EduColors.textMuted)
            Icon(Icons.Outlined.ChevronRight, null, tint = EduColors.textMuted)
        }
    }
}
