/*
 * Shows school-wide evaluation statistics for one period (or all periods). It folds the school
 * year, period list and class rankings from the repository and API client into a SchoolEvalStats,
 * then draws a hero card, a KPI grid and classes ranked by average. reload runs on first
 * composition, again after a forced bulletin sync, and whenever the sync engine's revision or the
 * selected period changes. A loop starts a background bulletin sync every two minutes while no
 * sync is running. The period selector writes selectedPeriod and periodChosen, and reload reads
 * both.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Grading
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.repository.RankedStudent
import com.dortarel.edumanage.data.repository.SchoolEvalStats
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduGradeBar
import com.dortarel.edumanage.ui.components.EduKpiItem
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduKpiGrid
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

// Interval between periodic background bulletin syncs.
private const val SYNC_INTERVAL_MS = 120_000L

@Composable fun SchoolStatsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val repo = remember { koin.get<DataRepository>() }
    val client = remember { koin.get<EduApiClient>() }
    val syncEngine = remember { koin.get<SyncEngine>() }
    val autoSync = remember { koin.get<AutoSyncCoordinator>() }
    // syncState drives the cloud banner, and its revision is a key that re-runs reload after each
    // sync.
    val syncState by syncEngine.state.collectAsState()
    
    var stats by remember { mutableStateOf<SchoolEvalStats?>(null) }
    var periods by remember { mutableStateOf(emptyList<Period>()) }
    // Blank means no period filter, until reload fills in the active period on a first, unchosen
    // load.
    var selectedPeriod by remember { mutableStateOf("") }
    // Set by a tap on a period chip, so a blank pick ("Toutes") is not replaced by the active one.
    var periodChosen by remember { mutableStateOf(false) }

    // Runs on Dispatchers.Default and assigns the Compose state variables from there, so every
    // caller must be a coroutine.
    suspend fun reload() {
        withContext(Dispatchers.Default) {
            val year = repo.schoolYearForData(); periods = repo.periods()
            // On first load (periodChosen false, selectedPeriod "") this takes the active period's
            // code, or stays blank if there is none. After a chip tap the pick is kept as is, even
            // when it is blank.
            val active = if (periodChosen) selectedPeriod else selectedPeriod.ifBlank { repo.activePeriod()?.code.orEmpty() }
            // Changing selectedPeriod here alters a key of the effect at 92, which starts one more
            // reload with the same period.
            selectedPeriod = active
            
            val rankings = fetchSchoolRankings(client, repo, year, active)
            
            // Stats are stored only if the selection still matches the period just fetched.
            // schoolAverage is the mean of every student's average and is null when nobody is
            // ranked. classAverages skips empty classes; for example, a class with 12 and 14 maps
            // to 13.
            if (selectedPeriod == active) stats = SchoolEvalStats(
                year = year,
                classCount = rankings.size,
                studentCount = repo.studentsForYear(year).size,
                evaluatedStudents = rankings.sumOf { it.students.size },
                schoolAverage = rankings.flatMap { it.students }.map { it.average }.takeIf { it.isNotEmpty() }?.average(),
                classAverages = rankings.mapNotNull { r -> r.students.takeIf { it.isNotEmpty() }?.let { r.classe to it.map(RankedStudent::average).average() } }
            )
        }
    }

    // Shows cached data first, then forces a bulletin sync and reloads once it returns.
    LaunchedEffect(Unit) { 
        reload()
        // Then sync and reload with the fresh data
        autoSync.syncBulletins(force = true)
        reload() 
    }
    
    LaunchedEffect(syncState.revision, selectedPeriod) { reload() }
    // Every 120 s this skips the sync if one is already running. The loop ends when the screen
    // leaves composition.
    LaunchedEffect(Unit) {
        while (true) { delay(SYNC_INTERVAL_MS); if (!syncEngine.state.value.running) autoSync.syncBulletins() }
    }

    EduScreenScaffold("Statistiques École", onBack, stats?.let { "Année ${it.year}" }) {
        EduAutoBanner(if (syncState.running) "Mise à jour cloud…" else null, EduColors.primary, Icons.Outlined.Refresh)
        // periodChosen is set before selectedPeriod, so the reload triggered by the new key keeps
        // a blank pick.
        PeriodSelector(periods, selectedPeriod) { periodChosen = true; selectedPeriod = it }
        // Copied to a local val, because the delegated var cannot be smart-cast to non-null.
        val current = stats
        if (current != null) {
            // Ranks classes from highest to lowest average, re-sorting only when stats is
            // replaced.
            val sorted = remember(current) { current.classAverages.sortedByDescending { it.second } }
            LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { 
                    EduGradientHero(
                        "Moyenne de l'école", 
                        current.schoolAverage?.let { "${formatEvalGrade(it)}/20" } ?: "—", 
                        subtitle = "Année ${current.year}", 
                        icon = Icons.Filled.Analytics, 
                        colors = listOf(EduColors.navy, EduColors.indigo, EduColors.purple),
                        stats = listOf("Classes" to current.classCount.toString(), "Élèves" to current.studentCount.toString(), "Notés" to current.evaluatedStudents.toString())
                    ) 
                }
                item { EduKpiGrid(listOf(
                    EduKpiItem("Classes", current.classCount.toString(), Icons.Filled.MeetingRoom, EduColors.purple),
                    EduKpiItem("Élèves", current.studentCount.toString(), Icons.Filled.School, EduColors.primary),
                    EduKpiItem("Élèves notés", current.evaluatedStudents.toString(), Icons.Filled.Groups, EduColors.teal),
                    EduKpiItem("Moyenne", current.schoolAverage?.let { formatEvalGrade(it) } ?: "—", Icons.Filled.Grading, EduColors.indigo)
                )) }
                item { EduSectionTitle("Classement des classes", count = sorted.size.toString()) }
                // Rows are keyed by class code, and each bar shows the class label with its
                // average.
                uniqueItems(sorted, { it.first.code }) { (classe, avg) ->
                    EduCard(Modifier.fillMaxWidth(), PaddingValues(14.dp)) { EduGradeBar(classe.label, avg, key = classe.label) }
                }
            }
        }
    }
}
