/*
 * Shows the top three students of each class for a chosen period, and offers the list as a shared
 * PDF. PalmaresScreen gets its dependencies from Koin. Its local reload() reads the year, the
 * periods and the rankings, then trims each class to three students. That state drives a hero
 * card, a share button and one panel per class. Reloads happen on first display around a bulletin
 * sync, after each sync revision or period change, and a loop starts a sync every two minutes.
 * buildPalmaresPvText writes the same rankings as plain text for the share.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.Share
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
import com.dortarel.edumanage.data.repository.ClassRanking
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.platform.ShareHelper
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduGradientHero
import com.dortarel.edumanage.ui.components.EduMedalRow
import com.dortarel.edumanage.ui.components.EduPanel
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSecondaryButton
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.getKoin

@Composable
fun PalmaresScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // remember makes each Koin lookup happen once, on first composition, rather than on every
    // recomposition.
    val repository: DataRepository = remember { koin.get() }
    val client: EduApiClient = remember { koin.get() }
    val syncEngine: SyncEngine = remember { koin.get() }
    val autoSync: AutoSyncCoordinator = remember { koin.get() }
    val shareHelper: ShareHelper = remember { koin.get() }
    // syncState drives both the cloud banner and, through its revision, the reload effect below.
    val syncState by syncEngine.state.collectAsState()

    // The year stays blank until the first reload finishes, so the subtitle and the share file
    // name show it empty until then.
    var year by remember { mutableStateOf("") }
    var periods by remember { mutableStateOf<List<Period>>(emptyList()) }
    // A blank code means all periods.
    var selectedPeriodCode by remember { mutableStateOf("") }
    // Set by a tap on a period chip, so a blank pick ("Toutes") is not replaced by the active one.
    var periodChosen by remember { mutableStateOf(false) }
    var palmares by remember { mutableStateOf<List<ClassRanking>>(emptyList()) }

    // reload runs on Dispatchers.Default and writes these snapshot state variables from there.
    suspend fun reload() = withContext(Dispatchers.Default) {
        year = repository.schoolYearForData()
        periods = repository.periods()
        // The active period is filled in only while the user has not chosen and the code is blank.
        // With no active period the code stays blank. Setting the code here also restarts the
        // effect keyed on selectedPeriodCode.
        if (!periodChosen && selectedPeriodCode.isBlank()) selectedPeriodCode = repository.activePeriod()?.code.orEmpty()
        // The code is captured before the suspending fetch. If the user picks T2 while T1 is
        // loading, the check at 71 drops the T1 result, and the relaunched effect loads T2.
        val requestedPeriod = selectedPeriodCode
        val rankings = fetchSchoolRankings(
            api = client,
            repo = repository,
            year = year,
            periodCode = requestedPeriod
        )
        // Each class keeps only its first three students, so a class with fewer shows a smaller
        // "Top n" badge.
        if (requestedPeriod == selectedPeriodCode) palmares = rankings.map { ranking ->
            ranking.copy(students = ranking.students.take(3))
        }
    }

    // Cached data shows first. Then a sync runs, forced only when nothing was found, and a second
    // reload shows its result.
    LaunchedEffect(Unit) {
        reload()
        autoSync.syncBulletins(force = palmares.isEmpty())
        reload()
    }
    // A new sync revision or a chip change restarts this effect and cancels a reload still running
    // in it.
    LaunchedEffect(syncState.revision, selectedPeriodCode) {
        reload()
    }
    // Runs while the screen is composed, every 120 000 ms, and skips the sync when one is already
    // running.
    LaunchedEffect(Unit) {
        while (true) {
            delay(120_000)
            if (!syncEngine.state.value.running) {
                autoSync.syncBulletins()
            }
        }
    }

    EduScreenScaffold("Palmarès", onBack = onBack, subtitle = "Top 3 par classe · Année $year") {
        EduAutoBanner(
            text = if (syncState.running) "Mise à jour cloud…" else null,
            accent = EduColors.amber,
            icon = Icons.Outlined.Refresh
        )
        // periodChosen is set before the code, so the reload that follows keeps even a blank pick.
        PeriodSelector(
            periods = periods,
            selected = selectedPeriodCode,
            onSelect = { periodChosen = true; selectedPeriodCode = it }
        )
        if (palmares.isEmpty()) {
            EduEmptyState(
                title = "Palmarès vide",
                message = "Aucune note pour construire le palmarès.",
                icon = Icons.Outlined.EmojiEvents
            )
        } else {
            // Ranks across all classes by percentage when present, otherwise by the /20 average
            // scaled to a percentage.
            // It is null only when every class list is empty.
            val topStudent = remember(palmares) {
                // For example, an average of 15 with no percentage scores 75 and ranks above 72%.
                // On a tie, maxByOrNull keeps the first student in class order.
                palmares.flatMap { it.students }
                    .maxByOrNull { it.percentage ?: (it.average * 5) }
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    EduGradientHero(
                        eyebrow = "Meilleur élève de l'école",
                        title = topStudent?.fullName ?: "—",
                        subtitle = topStudent?.let {
                            // The percentage is shown when present, otherwise the /20 average. The
                            // class count includes classes whose lists are empty.
                            val score = it.percentage?.let { p -> "${formatEvalGrade(p)}%" }
                                ?: "${formatEvalGrade(it.average)}/20"
                            "$score · ${palmares.size} classe(s)"
                        },
                        icon = Icons.Filled.EmojiEvents,
                        gradient = listOf(EduColors.amber, EduColors.rose)
                    )
                }
                item {
                    // With no period chosen the file name ends in "annee" instead of a period
                    // code.
                    EduSecondaryButton(
                        text = "Partager le palmarès",
                        icon = Icons.Rounded.Share,
                        onClick = {
                            shareHelper.sharePdf(
                                fileName = "palmares-${year}-${selectedPeriodCode.ifBlank { "annee" }}.pdf",
                                body = buildPalmaresPvText(
                                    year = year,
                                    periodCode = selectedPeriodCode,
                                    palmares = palmares
                                ),
                                subject = "Palmarès — Année $year"
                            )
                        }
                    )
                }
                // Each panel is keyed by its class code.
                uniqueItems(palmares, key = { it.classe.code }) { ranking ->
                    EduPanel(
                        title = ranking.classe.label,
                        icon = Icons.Filled.EmojiEvents,
                        accent = EduColors.amber,
                        badge = "Top ${ranking.students.size}"
                    ) {
                        // The rank shown comes from the ranking data, not from the position in the
                        // list.
                        ranking.students.forEach { student ->
                            EduMedalRow(
                                rank = student.rank,
                                name = student.fullName,
                                subtitle = "${student.matricule} · ${student.noteCount} note(s)",
                                value = student.percentage?.let { "${formatEvalGrade(it)}%" }
                                    ?: "${formatEvalGrade(student.average)}/20",
                                gradeColor = when {
                                    // Colour always follows the /20 average, even when a
                                    // percentage is shown. From 14 it is green, from 10 to under
                                    // 14 amber, below 10 red, so 12.5 shows amber.
                                    student.average >= 14 -> EduColors.green
                                    student.average >= 10 -> EduColors.amber
                                    else -> EduColors.red
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes a header with year and period, then one block per class with a line per student and a
 * blank separator line.
 */
internal fun buildPalmaresPvText(
    year: String,
    periodCode: String,
    palmares: List<ClassRanking>
): String = buildString {
    appendLine("Année scolaire : $year")
    // A blank code is printed as "Toutes", the same label as the all-periods chip.
    appendLine("Période : ${periodCode.ifBlank { "Toutes" }}")
    appendLine()
    palmares.forEach { ranking ->
        appendLine("Classe ${ranking.classe.label} :")
        ranking.students.forEach { student ->
            val score = student.percentage?.let { "${formatEvalGrade(it)}%" }
                ?: "${formatEvalGrade(student.average)}/20"
            // The score follows the same rule as the screen: the percentage when present,
            // otherwise the /20 average.
            appendLine("  ${student.rank}. ${student.fullName} (${student.matricule}) — $score")
        }
        appendLine()
    }
}
