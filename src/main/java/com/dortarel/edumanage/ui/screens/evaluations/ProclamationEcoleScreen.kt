/*
 * Shows every class's ranking for one school period, loaded through fetchSchoolRankings from the
 * repository and the API client. On entry the screen loads rankings, asks the coordinator to sync
 * bulletins, then loads again so synced data appears. A second effect reloads whenever the sync
 * engine's revision or the selected period changes, and a third requests a bulletin sync every two
 * minutes. The effects share year, periods, periodCode, periodChosen and rankings as Compose state
 * and write them from Dispatchers.Default.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassRanking
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

@Composable
fun ProclamationEcoleScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Wrapped in remember so each Koin lookup runs once while the screen stays in composition, not
    // on every recomposition.
    val repository = remember { koin.get<DataRepository>() }
    val client = remember { koin.get<EduApiClient>() }
    val engine = remember { koin.get<SyncEngine>() }
    val coordinator = remember { koin.get<AutoSyncCoordinator>() }
    // Drives both the sync banner and the revision-keyed reload below.
    val syncState by engine.state.collectAsState()
    var year by remember { mutableStateOf("") }
    var periods by remember { mutableStateOf<List<Period>>(emptyList()) }
    var periodCode by remember { mutableStateOf("") }
    // Set by a tap on a period chip, so a blank pick ("Toutes") is not replaced by the active one.
    var periodChosen by remember { mutableStateOf(false) }
    var rankings by remember { mutableStateOf<List<ClassRanking>>(emptyList()) }

    // Runs load, then sync, then load again, so cached rankings show before the network sync
    // finishes. The sync is told whether nothing is shown yet.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Default) {
            year = repository.schoolYearForData()
            periods = repository.periods()
            // Fills the period only while it is blank and not picked, so a period the user picked
            // is never overwritten by the active one.
            if (!periodChosen && periodCode.isBlank()) periodCode = repository.activePeriod()?.code.orEmpty()
            // Snapshots the period before the fetch. If the user picks period B while period A is
            // loading, A's result fails the check below and is discarded instead of replacing B's
            // rankings.
            val requestedPeriod = periodCode
            val fetched = fetchSchoolRankings(client, repository, year, requestedPeriod)
            if (requestedPeriod == periodCode) rankings = fetched
        }
        // Runs on the effect's own context, outside Dispatchers.Default, and reads rankings after
        // the first load has stored it.
        coordinator.syncBulletins(rankings.isEmpty())
        withContext(Dispatchers.Default) {
            year = repository.schoolYearForData()
            periods = repository.periods()
            if (!periodChosen && periodCode.isBlank()) periodCode = repository.activePeriod()?.code.orEmpty()
            val requestedPeriod = periodCode
            val fetched = fetchSchoolRankings(client, repository, year, requestedPeriod)
            if (requestedPeriod == periodCode) rankings = fetched
        }
    }
    // Compose cancels and restarts this effect when either key changes. Filling a blank periodCode
    // here changes a key, so the effect runs once more with the filled period.
    LaunchedEffect(syncState.revision, periodCode) {
        withContext(Dispatchers.Default) {
            year = repository.schoolYearForData()
            periods = repository.periods()
            if (!periodChosen && periodCode.isBlank()) periodCode = repository.activePeriod()?.code.orEmpty()
            rankings = fetchSchoolRankings(client, repository, year, periodCode)
        }
    }
    // Background bulletin sync every two minutes, skipped while a sync is already running.
    LaunchedEffect(Unit) {
        // Loops until the screen leaves composition, which cancels the pending delay.
        while (true) {
            delay(120_000)
            // Reads engine.state.value directly because this coroutine never restarts, so the
            // delegated syncState value would not be refreshed here.
            if (!engine.state.value.running) coordinator.syncBulletins()
        }
    }

    EduScreenScaffold(
        title = "Proclamation — Toutes classes",
        subtitle = "Année $year · ${rankings.size} classe(s)",
        onBack = onBack,
    ) {
        EduAutoBanner(if (syncState.running) "Mise à jour cloud…" else null, EduColors.green, Icons.Outlined.Refresh)
        // Sets periodChosen before periodCode so the effects treat even a blank pick as deliberate
        // and do not fill in the active period.
        PeriodSelector(periods, periodCode) { periodChosen = true; periodCode = it }
        if (rankings.isEmpty()) {
            EduEmptyState("Aucun résultat", "Aucune note publiée pour cette période.", Icons.Outlined.School)
        } else {
            // weight(1f) makes the list take the height left below the banner and selector inside
            // the scaffold's column.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 12.dp)) {
                // Keyed by class code so each card keeps its identity when a reload replaces the
                // list.
                uniqueItems(rankings, key = { it.classe.code }) { r ->
                    EduCard(Modifier.fillMaxWidth(), PaddingValues(14.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            EduSectionTitle(r.classe.label, trailing = "${r.students.size} noté(s)")
                            // Shows at most five students. A class with 8 graded students shows 5
                            // rows and "+ 3 autre(s)…".
                            r.students.take(5).forEach { RankingRow(it) }
                            if (r.students.size > 5) {
                                Text(
                                    "+ ${r.students.size - 5} autre(s)…",
                                    modifier = Modifier.padding(top = 4.dp),
                                    fontSize = 12.sp,
                                    color = EduColors.textMuted,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
