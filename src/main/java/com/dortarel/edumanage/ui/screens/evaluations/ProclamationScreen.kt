/*
 * Shows a class ranking (proclamation) for a chosen school period and class. The ranking comes
 * from the API, with a locally computed ranking as the fallback. All screen state lives in Compose
 * state holders, and reload() rebuilds it on a background dispatcher: year, periods, default
 * period, classes, default class, then ranking. Three effects call reload. One runs at start
 * around a bulletin sync. Another reruns on each sync revision, class change or period change. A
 * third is a two-minute loop that starts background syncs. The UI shows a period selector, class
 * chips and the ranking list, with empty states when there are no classes or no results.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.School
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.repository.RankedStudent
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

@Composable
fun ProclamationScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val repository = remember { koin.get<DataRepository>() }
    val api = remember { koin.get<EduApiClient>() }
    val syncEngine = remember { koin.get<SyncEngine>() }
    val autoSync = remember { koin.get<AutoSyncCoordinator>() }
    val syncState by syncEngine.state.collectAsState()
    var year by remember { mutableStateOf("") }
    var periods by remember { mutableStateOf<List<Period>>(emptyList()) }
    var periodCode by remember { mutableStateOf("") }
    // Set by a tap on a period chip, so a blank pick ("Toutes") is not replaced by the active one.
    var periodChosen by remember { mutableStateOf(false) }
    var classes by remember { mutableStateOf<List<ClassOption>>(emptyList()) }
    // Unlike the other state, the selected class is held through rememberScreenState under a
    // string key.
    var selectedClass by rememberScreenState<ClassOption?>("ProclamationScreen.selectedClass") { null }
    var ranking by remember { mutableStateOf<List<RankedStudent>>(emptyList()) }

    suspend fun reload() {
        withContext(Dispatchers.Default) {
            year = repository.schoolYearForData()
            periods = repository.periods()
            // The active period fills in only on an untouched, blank selection. For example, the
            // first load picks the active period's code. Once the user taps the blank "Toutes"
            // chip, periodChosen stays true and keeps it blank.
            if (!periodChosen && periodCode.isBlank()) periodCode = repository.activePeriod()?.code.orEmpty()
            classes = repository.classOptionsWithEnrollments(year)
            // The first class becomes the default. The selection stays null when the year has no
            // classes.
            if (selectedClass == null) selectedClass = classes.firstOrNull()
            // The class and period are captured before the network call, so the staleness check
            // below compares them against values that may have changed meanwhile.
            val option = selectedClass
            val requestedPeriod = periodCode
            val apiMoyennes = if (option != null) {
                api.academicsMoyennes(
                    classCode = option.code,
                    periodCode = periodCode.ifBlank { "Général" },
                ).getOrNull()
            } else {
                null
            }
            // Falls back to the locally computed ranking when the API gives no result. A reload
            // that another class or period has overtaken keeps its result to itself.
            if (option == selectedClass && requestedPeriod == periodCode) ranking = apiMoyennes?.students?.map { s ->
                RankedStudent(
                    rank = s.rang,
                    matricule = s.matricule,
                    fullName = s.fullName,
                    average = s.pourc / 5.0,
                    noteCount = s.courses.size,
                    percentage = s.pourc,
                )
            } ?: option?.let {
                // Runs when a class is selected but the API call failed or returned no students.
                // With no class at all, orEmpty leaves the ranking as an empty list.
                repository.classRanking(
                    codeSalle = it.code,
                    year = year,
                    periodCode = periodCode,
                )
            }.orEmpty()
        }
    }

    // The screen loads local data first. It then syncs bulletins, telling the sync whether that
    // first ranking came back empty, and reloads to show what the sync brought in.
    LaunchedEffect(Unit) {
        reload()
        autoSync.syncBulletins(ranking.isEmpty())
        reload()
    }

    // A change to any key cancels the reload in progress and starts a new one. The staleness check
    // in reload covers work that is already past its network call.
    LaunchedEffect(syncState.revision, selectedClass, periodCode) {
        reload()
    }

    // Periodic bulletin sync every two minutes while no sync is running.
    LaunchedEffect(Unit) {
        while (true) {
            delay(120_000)
            // The sync is skipped while one is already running. The loop stops when the screen
            // leaves composition, because LaunchedEffect cancels it.
            if (!syncEngine.state.value.running) autoSync.syncBulletins()
        }
    }

    // Shows the period's name if the code matches a loaded period. Otherwise it shows the raw
    // code, or "Toutes" when the code is blank.
    val period = periods.firstOrNull { it.code == periodCode }?.nom ?: periodCode.ifBlank { "Toutes" }

    EduScreenScaffold(
        title = "Proclamation",
        onBack = onBack,
        subtitle = "Année $year · $period",
    ) {
        EduAutoBanner(
            if (syncState.running) "Mise à jour cloud…" else null,
            tint = EduColors.Green,
            icon = Icons.Outlined.Refresh,
        )
        PeriodSelector(
            periods = periods,
            selected = periodCode,
            onSelect = { periodChosen = true; periodCode = it },
        )

        if (classes.isEmpty()) {
            EduEmptyState(
                title = "Aucune classe",
                message = "Aucune inscription pour $year.",
                icon = Icons.Outlined.School,
            )
        } else {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips are keyed by class code, so each chip keeps its identity when the list
                // reloads.
                uniqueItems(classes, key = { it.code }) { c ->
                    EduChip(
                        text = c.label,
                        selected = c.code == selectedClass?.code,
                        onClick = { selectedClass = c },
                    )
                }
            }

            EduSectionTitle(
                title = "Classement",
                subtitle = "${ranking.size} élève(s) noté(s)",
            )

            if (ranking.isEmpty()) {
                EduEmptyState(
                    title = "Aucun résultat",
                    message = "Aucune note pour cette période.",
                    icon = Icons.Outlined.EmojiEvents,
                )
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by matricule, so a student's row follows them when ranks
                    // change.
                    uniqueItems(ranking, key = { it.matricule }) { student ->
                        RankingRow(student)
                    }
                }
            }
        }
    }
}
