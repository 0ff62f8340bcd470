/*
 * Shared Compose pieces for the evaluation screens: a host that loads the school year, periods and
 * selected period, a period chip row, grade and rank badges, a value picker and a school-wide
 * ranking fetch. EvalSyncHost owns the period state and reloads it from DataRepository on each
 * sync revision or period change. PeriodSelector reports picks back to the host, which renders
 * content only after the first load. fetchSchoolRankings queries each class concurrently and falls
 * back to local rankings when the API gives no result.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import com.dortarel.edumanage.data.network.WebTicketResponse
import com.dortarel.edumanage.platform.AndroidRuntime
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.formatNativePercentValue

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassRanking
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Period
import com.dortarel.edumanage.data.repository.RankedStudent
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduIconBadge
import com.dortarel.edumanage.ui.components.EduMedalRow
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

/**
 * Hôte les écrans d'évaluations : sélecteur de période et
 * rechargement silencieux à chaque sync (live).
 */
@Composable
fun EvalSyncHost(
    onReady: suspend () -> Unit,
    content: @Composable (year: String, periodCode: String, periods: List<Period>) -> Unit,
) {
    val koin = getKoin()
    // Resolved once from the root Koin scope; remember keeps the same instances across
    // recompositions.
    val repo = remember { koin.scopeRegistry.rootScope.get<DataRepository>() }
    val engine = remember { koin.scopeRegistry.rootScope.get<SyncEngine>() }
    val coordinator = remember { koin.scopeRegistry.rootScope.get<AutoSyncCoordinator>() }
    // Collected as state so that changes to revision and running recompose the host, which
    // restarts the reload effect and updates the banner.
    val sync by engine.state.collectAsState()

    var year by remember { mutableStateOf("") }
    var periods by remember { mutableStateOf<List<Period>>(emptyList()) }
    var periodCode by remember { mutableStateOf("") }
    // firstLoad hides content and suppresses the revision-keyed reload until the initial effect
    // has loaded data once.
    var firstLoad by remember { mutableStateOf(true) }
    // Once set, reload stops applying a default period, so a deliberate blank choice ("Toutes") is
    // kept across syncs.
    var periodChosen by remember { mutableStateOf(false) }

    suspend fun reload() {
        // Repository reads run on Dispatchers.Default; onReady runs afterwards on the effect's own
        // context.
        withContext(Dispatchers.Default) {
            year = repo.schoolYearForData()
            periods = repo.periods()
            // A blank code becomes the active period, or else the first period, until the user
            // picks a period.
            if (!periodChosen && periodCode.isBlank()) {
                // Example: no active period and periods [T1, T2] gives "T1"; an empty period list
                // gives "".
                periodCode = repo.activePeriod()?.code ?: periods.firstOrNull()?.code.orEmpty()
            }
        }
        onReady()
    }

    // Order matters: load local data, reveal content, force a bulletin sync, then reload again so
    // the synced data shows even if no revision change is observed.
    LaunchedEffect(Unit) {
        reload()
        firstLoad = false
        coordinator.syncBulletins(force = true)
        reload()
    }

    // Recharge à chaque nouvelle révision de sync ou changement de période.
    LaunchedEffect(sync.revision, periodCode) {
        // firstLoad is read when the effect runs, so the initial composition skips this and the
        // first effect does the loading instead.
        if (!firstLoad) reload()
    }

    // Sync des bulletins toutes les deux minutes, si aucune sync n'est en cours.
    LaunchedEffect(Unit) {
        // The loop runs until the host leaves composition and its effect is cancelled; checking
        // running avoids starting a sync while another is underway.
        while (true) {
            delay(120_000)
            if (!engine.state.value.running) coordinator.syncBulletins()
        }
    }

    EduAutoBanner(
        if (sync.running) "Mise à jour cloud…" else null,
        EduColors.purple,
        Icons.Outlined.Refresh,
    )
    // periodChosen is set before the code changes, so the reload triggered by the new key does not
    // override the user's choice.
    PeriodSelector(periods, periodCode) { periodChosen = true; periodCode = it }
    if (!firstLoad) content(year, periodCode, periods)
}

@Composable
fun PeriodSelector(periods: List<Period>, selected: String, onSelect: (String) -> Unit) {
    // With no repository periods, no chips are shown at all, including the fixed Sem1/Sem2/Général
    // ones.
    if (periods.isEmpty()) return
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank code stands for all periods; fetchSchoolRankings sends it to the API as
        // "Général".
        item { EduChip("Toutes", selected.isBlank(), { onSelect("") }) }
        // Chips are keyed by period code, and the label falls back to the code when nom is blank.
        uniqueItems(periods, { it.code }) { p ->
            EduChip(p.nom.ifBlank { p.code }, selected == p.code, { onSelect(p.code) })
        }
        // These fixed codes are added after the repository periods and are selected by exact
        // string match.
        item { EduChip("Sem1", selected == "Sem1", { onSelect("Sem1") }) }
        item { EduChip("Sem2", selected == "Sem2", { onSelect("Sem2") }) }
        item { EduChip("Général", selected == "Général", { onSelect("Général") }) }
    }
}

/** Ligne podium compacte d'un élève classé. */
@Composable
fun RankingRow(student: RankedStudent, modifier: Modifier = Modifier) {
    // Thresholds on the /20 average: 14 or above is green, 10 up to 14 is amber, anything lower is
    // red. For example, 12.5 gives amber.
    val color = when {
        student.average >= 14 -> EduColors.green
        student.average >= 10 -> EduColors.amber
        else -> EduColors.red
    }
    EduCard(modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
        EduMedalRow(
            rank = student.rank,
            title = student.fullName,
            subtitle = "${student.matricule} · ${student.noteCount} note(s)",
            trailing = student.percentage
                ?.let { "${formatEvalGrade(it)}%" }
                ?: "${formatEvalGrade(student.average)}/20",
            highlightColor = color,
        )
    }
}

@Composable
fun RankBadge(rank: Int) {
    // Ranks 1–3 get medal colours; every other rank uses the primary colour.
    val color = when (rank) {
        1 -> EduColors.amber
        2 -> EduColors.slate
        3 -> EduColors.rose
        else -> EduColors.primary
    }
    EduStatusPill("#$rank", color)
}

@Composable
fun GradeBadge(grade: Double) {
    val color = when {
        grade >= 14 -> EduColors.green
        grade >= 10 -> EduColors.amber
        else -> EduColors.red
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Grades of 16 or above add a premium icon before the pill. For example, 17 shows the icon
        // plus a green pill.
        if (grade >= 16) EduIconBadge(Icons.Outlined.WorkspacePremium, EduColors.amber, size = 22.dp)
        EduStatusPill("${formatEvalGrade(grade)}/20", color)
    }
}

/**
 * Classement de toute l'école par classe, depuis l'API ; à défaut de
 * réponse, repli sur le calcul local depuis les notes.
 */
suspend fun fetchSchoolRankings(
    api: EduApiClient,
    repo: DataRepository,
    year: String,
    periodCode: String,
): List<ClassRanking> = coroutineScope {
    // Pas de période choisie : classement général côté API.
    val period = periodCode.ifBlank { "Général" }
    // One async request per class option; awaitAll keeps the results in option order.
    repo.classOptionsWithEnrollments(year)
        .map { option ->
            async {
                // Any failed call becomes null and sends that class to the local calculation.
                val remote = api.academicsMoyennes(option.code, period).getOrNull()
                val entries = if (remote != null) {
                    remote.students.map { s ->
                        RankedStudent(
                            rank = s.rang,
                            matricule = s.matricule,
                            fullName = s.fullName,
                            average = s.pourc / 5.0,
                            noteCount = s.courses.size,
                            percentage = s.pourc,
                        )
                    }
                } else {
                    // The fallback receives the original periodCode, which may be blank, not the
                    // "Général" sent to the API.
                    repo.classRanking(option.code, year, periodCode)
                }
                ClassRanking(option, entries)
            }
        }
        .awaitAll()
        .filter { it.students.isNotEmpty() }
}

/**
 * Liste déroulante des écrans d'évaluation : [options] sont des paires (valeur, libellé) ; la
 * carte montre [accessor] (par défaut le libellé de la valeur choisie). data, onSelect et
 * leadingIcon sont les autres noms que les écrans emploient.
 */
@Composable
fun EvalPicker(
    label: String,
    value: String,
    options: List<Pair<String, String>> = emptyList(),
    onChange: (String) -> Unit = {},
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    data: List<Pair<String, String>> = options,
    onSelect: (String) -> Unit = onChange,
    leadingIcon: ImageVector? = icon,
    accessor: () -> String = { data.firstOrNull { it.first == value }?.second ?: value },
) {
    // Local menu state; it is reset whenever the picker leaves composition.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, NativePalette.line, RoundedCornerShape(12.dp))
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leadingIcon?.let { Icon(it, null, Modifier.size(18.dp), tint = NativePalette.blue) }
            // The weight lets the label/value column take all the width left after the icon.
            Column(Modifier.weight(1f)) {
                Text(label, color = NativePalette.muted, fontSize = 11.sp)
                // Default accessor: with value "B" and options [("A","Alpha"),("B","Beta")] it
                // shows "Beta"; an unmatched "C" shows "C".
                Text(accessor(), color = NativePalette.text, fontSize = 14.sp, maxLines = 1)
            }
        }
        // Dismissing closes the menu without a selection; clicking an item closes it before
        // reporting the value.
        DropdownMenu(open, { open = false }) {
            // Items come from data, which defaults to options, so a caller passing data overrides
            // options. Likewise, onSelect overrides onChange.
            data.forEach { (optionValue, optionLabel) ->
                DropdownMenuItem(text = { Text(optionLabel) }, onClick = { open = false; onSelect(optionValue) })
            }
        }
    }
}

/** Nombre à [decimals] décimales au plus, virgule décimale ; « — » quand il manque. */
fun evalNum(v: Double?, decimals: Int = 1): String =
    v?.let { formatNativePercentValue(it, decimals).replace('.', ',') } ?: "—"

/**
 * Confie le fichier exporté au gestionnaire de téléchargements du système ; false quand il n'est
 * pas disponible (l'écran ouvre alors l'adresse dans le navigateur).
 */
fun shareNativeFile(file: WebTicketResponse): Boolean {
    // Returns false when there is no application context or no DownloadManager service.
    val dm = AndroidRuntime.appContext?.getSystemService(DownloadManager::class.java) ?: return false
    // Any exception thrown by enqueue becomes false. The file always goes to the public Downloads
    // directory under the same fixed name, with a notification during the download and after it
    // completes.
    return runCatching {
        dm.enqueue(
            DownloadManager.Request(Uri.parse(file.url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "avis_orientation_eo2t.xlsx"),
        )
    }.isSuccess
}
