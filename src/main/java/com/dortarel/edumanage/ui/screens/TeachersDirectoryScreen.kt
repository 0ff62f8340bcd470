/*
 * Shows a searchable, class-filterable directory of teachers for the current school year and opens
 * a bottom sheet with one teacher's detailed profile. The screen resolves its repository, API
 * client, sync engine and auto-sync coordinator from Koin and keeps the list, query, class filter
 * and selection in remembered state. The list is reloaded on first composition, again after a
 * non-forced student sync, and whenever the sync engine's revision changes. Tapping a row stores a
 * matricule, which triggers a profile fetch. Clearing the selection closes the sheet.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.AcademicsStaffProfileResponse
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.TeacherProfile
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduListRow
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduSkeletonList
import com.dortarel.edumanage.ui.components.uniqueItemsIndexed
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

@Composable
fun TeachersDirectoryScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Each dependency sits in remember, so it is resolved once and the same instance is reused on
    // every recomposition.
    val repository = remember { koin.get<DataRepository>() }
    val apiClient = remember { koin.get<EduApiClient>() }
    val engine = remember { koin.get<SyncEngine>() }
    val autoSyncCoordinator = remember { koin.get<AutoSyncCoordinator>() }
    // The sync state drives both the banner and the reload effect keyed on its revision.
    val syncState by engine.state.collectAsState()
    var loading by remember { mutableStateOf(true) }
    var year by remember { mutableStateOf("") }
    var teachers by remember { mutableStateOf<List<TeacherProfile>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var classFilter by remember { mutableStateOf("all") }
    var selectedStaff by remember { mutableStateOf<String?>(null) }
    var staffProfile by remember { mutableStateOf<AcademicsStaffProfileResponse?>(null) }
    // Keyed on the selection, so each new matricule cancels any fetch still running and starts a
    // new one. The profile is cleared first so the sheet shows a skeleton rather than the previous
    // teacher. A failed call yields null through getOrNull, and the sheet then stays on the
    // skeleton.
    androidx.compose.runtime.LaunchedEffect(selectedStaff) {
        staffProfile = null
        selectedStaff?.let { matricule ->
            staffProfile = apiClient.academicsStaffProfile(matricule).getOrNull()
        }
    }

    // Live staff list from the API, falling back to the local repository when empty or unavailable.
    suspend fun load() {
        // The repository and API calls run off the main thread, and the state writes below happen
        // in this context too.
        withContext(Dispatchers.Default) {
            // The year is read first because the fallback query needs it and the scaffold subtitle
            // displays it.
            year = repository.schoolYearForData()
            val live = apiClient.academicsStaff().getOrNull()
            // Live data is used only when the call succeeded and returned at least one entry. A
            // failure or an empty list falls back to the repository.
            teachers = if (live != null && live.staff.isNotEmpty()) {
                live.staff.map {
                    // Fields the live list does not supply become blank strings, a blank photo
                    // becomes null, and both lists are empty. With live data, classOptions is
                    // therefore just "all" and the hero's class count is 0.
                    TeacherProfile(
                        it.matricule,
                        it.fullName,
                        "",
                        "",
                        it.sexe,
                        it.email,
                        it.telephone,
                        "",
                        it.grade,
                        it.photo.takeIf { p -> p.isNotBlank() },
                        emptyList(),
                        emptyList(),
                    )
                }
            } else {
                repository.teachersForYear(year)
            }
            // This flag only ever goes from true to false, so later reloads keep the current list
            // on screen instead of the skeleton.
            loading = false
        }
    }

    // Loading before and after the sync shows whatever is available at once, then the data as it
    // stands once syncStudents returns.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        load()
        autoSyncCoordinator.syncStudents(force = false)
        load()
    }
    // This effect also fires on first composition, so together with the effect above, load can run
    // three times at startup.
    androidx.compose.runtime.LaunchedEffect(syncState.revision) {
        load()
    }
    val classOptions = remember(teachers) {
        // Blank class names are dropped and the rest are deduplicated and sorted. For example,
        // ["6A","5B"] and ["5B",""] give ["all","5B","6A"].
        listOf("all") + teachers.flatMap { it.classes }.filter { it.isNotBlank() }.distinct().sorted()
    }
    val filtered = remember(teachers, query, classFilter) {
        // The query is trimmed and lowercased and then matched as a substring. For example, " DU "
        // becomes "du" and matches "Dupont". A class must match one entry of the teacher's list
        // exactly.
        val q = query.trim().lowercase()
        teachers.filter {
            (classFilter == "all" || it.classes.contains(classFilter)) &&
                (q.isBlank() || it.fullName.lowercase().contains(q) || it.matricule.lowercase().contains(q) || it.email.lowercase().contains(q))
        }
    }

    // Until the first load finishes, the year is empty and the subtitle reads only "Année ".
    EduScreenScaffold("Liste enseignants", onBack, "Année $year") {
        // Passes null as the message when no sync is running.
        EduAutoBanner(
            if (syncState.running) "Mise à jour des référentiels en cours…" else null,
            EduColors.primary,
            Icons.Outlined.School,
        )
        if (loading) {
            EduSectionTitle("Chargement annuaire")
            EduSkeletonList(count = 5)
        } else {
            // The title counts all loaded teachers, while "Affichés" counts only those that pass
            // the current query and class filter.
            EduGradientHero(
                eyebrow = "Corps enseignant",
                title = teachers.size.toString(),
                subtitle = "Enseignants synchronisés",
                icon = Icons.Outlined.Groups,
                gradient = listOf(EduColors.navyDeep, EduColors.indigo, EduColors.primary),
                stats = listOf(
                    "Affichés" to filtered.size.toString(),
                    "Classes" to teachers.flatMap { it.classes }.distinct().size.toString(),
                ),
            )
            EduSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Rechercher un enseignant…",
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Tapping a chip replaces the filter. Tapping "all" removes it.
                items(classOptions) { option ->
                    Text(
                        text = option,
                        modifier = Modifier.clickable { classFilter = option },
                    )
                }
            }
            // weight(1f) gives the list whatever height is left after the hero, search field and
            // chips.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 12.dp),
            ) {
                // Rows are keyed by matricule, or by full name when the matricule is blank.
                uniqueItemsIndexed(filtered, { _, t -> t.matricule.ifBlank { t.fullName } }) { _, teacher ->
                    Text(
                        text = teacher.fullName,
                        modifier = Modifier.clickable { selectedStaff = teacher.matricule },
                    )
                }
            }
            // The sheet opens as soon as a teacher is selected, before the profile arrives.
            // Dismissing it resets the selection.
            if (selectedStaff != null) {
                StaffProfileSheet(profile = staffProfile) { selectedStaff = null }
            }
        }
    }
}

/** Fiche enrichie d'un enseignant : identité, coordonnées et cours/classes attribués. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StaffProfileSheet(profile: AcademicsStaffProfileResponse?, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = EduColors.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Null covers both a fetch still in progress and one that failed.
            if (profile == null) {
                EduSkeletonList(count = 3)
            } else {
                val staff = profile.staff
                // Blank values fall back: the grade to "Enseignant" and the name to the matricule.
                // Specialty and status are joined with " · ", for example "Maths · Titulaire", and
                // the subtitle falls back to the matricule when both are blank.
                EduGradientHero(
                    eyebrow = staff.grade.ifBlank { "Enseignant" },
                    title = staff.fullName.ifBlank { staff.matricule },
                    subtitle = listOf(staff.specialite, staff.statut).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { staff.matricule },
                    icon = Icons.Outlined.School,
                    gradient = listOf(EduColors.navyDeep, EduColors.indigo, EduColors.primary),
                    stats = listOf("Cours" to profile.attributions.size.toString()),
                )
                // Blank fields are dropped, and the whole card is omitted when every field is
                // blank.
                val fiche = listOf(
                    "Matricule" to staff.matricule,
                    "Téléphone" to staff.telephone,
                    "Email" to staff.email,
                    "Adresse" to staff.adresse,
                    "Nationalité" to staff.nationalite,
                    "Né(e) le" to staff.dateNaissance,
                    "Lieu" to staff.lieuNaissance,
                    "Embauché(e)" to staff.dateEmbauche,
                ).filter { it.second.isNotBlank() }
                if (fiche.isNotEmpty()) {
                    EduCard {
                        Column {
                            fiche.forEach { (label, value) ->
                                Text(text = "$label : $value")
                            }
                        }
                    }
                }
                EduSectionTitle("Cours & classes attribués", count = profile.attributions.size.toString())
                if (profile.attributions.isEmpty()) {
                    Text(
                        text = "Aucune attribution pour l'année en cours.",
                        color = EduColors.textMuted,
                        fontSize = 12.sp,
                    )
                } else {
                    // The leading tile shows the first two characters of the class name, for
                    // example "6A" for "6A1".
                    profile.attributions.forEach { attribution ->
                        EduListRow(
                            title = attribution.cours,
                            subtitle = "Classe ${attribution.classe} · pondération ${attribution.ponderation}",
                            leading = attribution.classe.take(2),
                            tileColor = EduColors.tileHomework,
                        )
                    }
                }
            }
        }
    }
}
