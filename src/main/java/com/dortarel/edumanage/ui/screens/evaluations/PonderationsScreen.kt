/*
 * Loads the school year and each class's course rows from the repository, then lets the user pick
 * a class and edit each course's maximum score and active flag. ClassPickerList and
 * ClassPonderationEditor are stateless views, and PonderationsScreen holds all shared state: the
 * loaded data, the selected class, the saving flag, the result message and the edits waiting for
 * confirmation. A save first checks whether any course that already has evaluations changes its
 * maximum, and if so a dialog asks whether to rescale. doSave then writes each row, pushes to the
 * cloud and reloads. Reloads run on first display, on every sync engine revision and after each
 * save, and a loop starts a bulletin sync every two minutes.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Balance
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PonderationRow
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduAutoBanner
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduGhostButton
import com.dortarel.edumanage.ui.components.EduListItemCard
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduTag
import com.dortarel.edumanage.ui.components.MiniPill
import com.dortarel.edumanage.ui.components.uniqueItems
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.getKoin

/** Configuration des cotes maximales des cours, par classe. */
@Composable
fun PonderationsScreen(onBack: () -> Unit) {
    // Each dependency is fetched from Koin once and kept by remember, so recompositions reuse the
    // same instances.
    val koin = getKoin()
    val repo: DataRepository = remember { koin.get<DataRepository>() }
    val client: EduApiClient = remember { koin.get<EduApiClient>() }
    val engine: SyncEngine = remember { koin.get<SyncEngine>() }
    val coordinator: AutoSyncCoordinator = remember { koin.get<AutoSyncCoordinator>() }
    // The sync state drives the banner text and the revision-keyed reload below.
    val syncState by engine.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Set by reload and used both in the subtitle and as the year passed to pushNow.
    var year by remember { mutableStateOf("") }
    // Null until the first reload ends. The picker treats null like an empty list through orEmpty.
    var grouped by remember { mutableStateOf<List<Pair<ClassOption, List<PonderationRow>>>?>(null) }
    // La classe sélectionnée est conservée par la mémoire d'écran
    var selected by rememberScreenState<ClassOption?>("PonderationsScreen.selected") { null }
    var saving by remember { mutableStateOf(false) }
    // Success message shown by the banner. doSave clears it when a save starts.
    var info by remember { mutableStateOf<String?>(null) }
    // Modifications en attente de confirmation du recalcul des cotes existantes
    var pendingEdits by remember { mutableStateOf<Map<PonderationRow, Pair<Int, Boolean>>?>(null) }

    // The year is read first because the row query takes it as its argument. Both state values are
    // assigned from inside the Default dispatcher block.
    suspend fun reload() {
        withContext(Dispatchers.Default) {
            year = repo.schoolYearForData()
            grouped = repo.ponderationRowsByClass(year)
        }
    }

    // Works through the rows in one background block and then reloads. saving stays true until the
    // reload has finished, so the save button shows loading the whole time.
    fun doSave(edits: Map<PonderationRow, Pair<Int, Boolean>>, recalcSet: Set<PonderationRow>) {
        saving = true
        info = null
        scope.launch {
            // Adds up the counts returned by rescaleCotes, which picks the message shown at the
            // end.
            var recalculated = 0
            withContext(Dispatchers.Default) {
                for ((row, edit) in edits) {
                    val (max, active) = edit
                    if (row in recalcSet) {
                        // Runs only for rows the user chose to rescale. The old scale is
                        // row.maxNormal as last loaded and the new one is the edited max, for
                        // example 20.0 to 10.0.
                        recalculated += repo.rescaleCotes(row.slot.codeCours, row.slot.codeSalle, row.maxNormal, max.toDouble())
                    }
                    repo.setPonderationMax(row.slot.codeCours, row.slot.codeSalle, max.toDouble())
                    // The active flag is stored as 1 or 0, matching the etat == 1 test the editor
                    // uses when it reads rows.
                    repo.setCoursActif(row.slot.codeCours, row.slot.codeSalle, if (active) 1 else 0)
                }
                // The push runs once, after every row has been written locally.
                engine.pushNow(client, year)
            }
            // The new rows change the editor's remember keys, so its local maps restart from the
            // saved values.
            reload()
            saving = false
            info = if (recalculated > 0) "Pondérations enregistrées ✓ ($recalculated cote(s) recalculée(s))"
            else "Pondérations enregistrées ✓"
        }
    }

    // The first reload shows local data at once. The sync is told whether nothing was loaded, and
    // the second reload shows what it brought.
    LaunchedEffect(Unit) {
        reload()
        coordinator.syncBulletins(grouped.isNullOrEmpty())
        reload()
    }
    // Recharge l’écran à chaque synchro du moteur.
    LaunchedEffect(syncState.revision) { reload() }
    // Synchro périodique toutes les 2 minutes
    LaunchedEffect(Unit) {
        // Runs until the screen leaves the composition, which cancels the effect. A tick is
        // skipped when a sync is already running.
        while (true) {
            delay(120_000)
            if (!engine.state.value.running) coordinator.syncBulletins()
        }
    }

    // A local copy lets sel be smart-cast to non-null in the branches below.
    val sel = selected

    // Barème modifié alors que des notes existent → propose de recalculer les cotes existantes.
    pendingEdits?.let { edits ->
        val changed = edits.filter { (row, e) -> row.evaluationCount > 0 && e.first != row.maxNormal.toInt() }.keys.toList()
        // Only rows with evaluations whose max changes are listed: a row at 20.0 with 3
        // evaluations edited to 10 is listed, while one edited to 20 or with 0 evaluations is not.
        // "Recalculer" rescales just the listed rows, "Sans recalcul" saves everything without
        // rescaling, and dismissing the dialog drops the edits without saving.
        AlertDialog(onDismissRequest = { pendingEdits = null },
            confirmButton = {
                EduPrimaryButton("Recalculer", onClick = { pendingEdits = null
                    doSave(edits, changed.toSet()) }, modifier = Modifier.width(140.dp))
            },
            dismissButton = { EduGhostButton("Sans recalcul", Modifier.width(120.dp)) { pendingEdits = null
                doSave(edits, emptySet()) } },
            title = { Text("Recalculer les cotes existantes ?", fontSize = 16.sp) },
            text = { Text("${changed.size} cours ont déjà des notes saisies et leur barème change : ${changed.joinToString(", ") { it.slot.nomCours }}. Recalculer proportionnellement les cotes déjà enregistrées pour ces cours ?", color = EduColors.textSecondary, fontSize = 13.sp) })
    }

    // Back first leaves the class editor for the picker, and only leaves the screen from the
    // picker.
    EduScreenScaffold(
        title = "Pondérations",
        onBack = { if (sel != null) selected = null else onBack() },
        subtitle = if (sel != null) "${sel.label} · Année $year" else "Par classe · Année $year",
        false,
    ) {
        // Banner priority is saving, then cloud sync, then the last message. A null text comes
        // from the when only when nothing is happening and there is no message.
        EduAutoBanner(
            when { saving -> "Enregistrement…"; syncState.running -> "Mise à jour cloud…"; else -> info },
            if (info != null && !saving) EduColors.green else EduColors.primary,
            Icons.Outlined.Refresh,
        )
        // Going into a class slides the editor in from the right by a quarter of its width. Going
        // back slides the picker in from the left.
        AnimatedContent(
            targetState = sel,
            modifier = Modifier.fillMaxWidth().weight(1f),
            transitionSpec = {
                if (targetState != null) {
                    (slideInHorizontally { it / 4 } + fadeIn()) togetherWith
                        (slideOutHorizontally { -it / 6 } + fadeOut())
                } else {
                    (slideInHorizontally { -it / 6 } + fadeIn()) togetherWith
                        (slideOutHorizontally { it / 4 } + fadeOut())
                }
            },
            label = "ponderation",
        ) { cls ->
            if (cls == null) {
                // Selecting a class stores it in the screen state, which switches AnimatedContent
                // to the editor.
                ClassPickerList(grouped.orEmpty()) { selected = it }
            } else {
                // The class is matched by code, not by identity, because every reload builds new
                // ClassOption objects. With an unknown code, the list is empty.
                val clsRows = remember(cls, grouped) {
                    // Recomputed when the class or the loaded data changes, so the editor gets
                    // fresh rows after each reload.
                    grouped?.firstOrNull { it.first.code == cls.code }?.second ?: emptyList()
                }
                // Uses the same test as the dialog's filter. When no row needs rescaling, the save
                // starts at once with an empty rescale set.
                ClassPonderationEditor(clsRows, saving, onSave = { edits ->
                    val needsRecalc = edits.any { (row, e) -> row.evaluationCount > 0 && e.first != row.maxNormal.toInt() }
                    if (needsRecalc) pendingEdits = edits else doSave(edits, emptySet())
                })
            }
        }
    }
}

/** Liste des classes à configurer. */
@Composable
private fun ClassPickerList(
    grouped: List<Pair<ClassOption, List<PonderationRow>>>,
    onSelect: (ClassOption) -> Unit,
) {
    // Shown both before the first load and when no class exists.
    if (grouped.isEmpty()) {
        EduEmptyState(
            "Aucune classe",
            "Synchronisez le référentiel depuis l'accueil pour gérer les pondérations.",
            Icons.Outlined.Balance,
        )
        return
    }
    Column(Modifier.fillMaxSize()) {
    EduSectionTitle("Choisir une classe", caption = "${grouped.size} classe(s)")
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by class code, so each class keeps its identity across reloads.
        uniqueItems(grouped, { it.first.code }) { (cls, rows) ->
            val configured = rows.count { it.evaluationCount > 0 }
            EduListItemCard {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(cls) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(EduColors.primary.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The badge shows the first two characters of the class code in upper
                        // case, or fewer if the code is shorter.
                        Text(cls.code.take(2).uppercase(), color = EduColors.primary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(cls.label, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        // Counts courses that already have evaluations, shown as configured.
                        Text("${rows.size} cours · $configured configuré(s)", color = EduColors.textSecondary, fontSize = 12.sp)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp))
                }
            }
        }
    }
    }
}

/** Éditeur des cotes maximales des cours d’une classe. */
@Composable
private fun ClassPonderationEditor(
    rows: List<PonderationRow>,
    saving: Boolean,
    onSave: (Map<PonderationRow, Pair<Int, Boolean>>) -> Unit,
) {
    // A class code with no matching group also lands here, through the emptyList fallback.
    if (rows.isEmpty()) {
        EduEmptyState("Aucun cours", "Cette classe n'a pas encore de cours associés.", Icons.Outlined.Balance)
        return
    }
    // Réinitialisés quand la liste des cours change ; clé = cours@salle
    val values = remember(rows) { mutableStateMapOf<String, Int>().apply { rows.forEach { put(it.slot.codeCours + "@" + it.slot.codeSalle, it.maxNormal.toInt().coerceIn(1, 100)) } } }
    // The same cours@salle key is used for both maps, for the list items and when saving. An etat
    // other than 1 counts as inactive. Initial maxima are clamped to 1..100, so 0 starts at 1 and
    // 150 at 100.
    val activeStates = remember(rows) { mutableStateMapOf<String, Boolean>().apply { rows.forEach { put(it.slot.codeCours + "@" + it.slot.codeSalle, it.slot.etat == 1) } } }

    Column(Modifier.fillMaxSize()) {
        EduSectionTitle("Cote maximale par cours", caption = "${rows.size} cours")
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each key comes from course and room, so one course in two rooms gives two rows.
            uniqueItems(rows, { it.slot.codeCours + "@" + it.slot.codeSalle }) { row ->
                val key = row.slot.codeCours + "@" + row.slot.codeSalle
                // Falls back to the loaded values when a key has no entry in the maps.
                val value = values[key] ?: row.maxNormal.toInt()
                val active = activeStates[key] ?: (row.slot.etat == 1)
                // Inactive courses are drawn dimmed with an orange accent.
                EduListItemCard(containerColor = if (active) EduColors.cardBg else EduColors.cardBg.copy(alpha = 0.55f), accentColor = if (active) EduColors.primary else EduColors.orange) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(row.slot.nomCours, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (row.isMajeur) EduTag("Majeur", EduColors.green)
                                if (!active) EduTag("Désactivé", EduColors.orange)
                            }
                            Text(
                                "${row.slot.codeSalle} · ${row.slot.codeCours} · ${if (row.evaluationCount > 0) "${row.evaluationCount} éval." else "0 éval."}",
                                color = EduColors.textSecondary,
                                fontSize = 11.sp,
                            )
                            // An inactive course offers reactivation only. The change stays in
                            // local state until the save button is pressed.
                            if (!active) {
                                Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    MiniPill("Réactiver", EduColors.green) { activeStates[key] = true }
                                    Text("retiré du bulletin", color = EduColors.textMuted, fontSize = 10.sp)
                                }
                            }
                        }
                        // Changes go only into the local map. Nothing is written until save.
                        Stepper(value = value, onChange = { values[key] = it })
                    }
                }
            }
        }
        // Every row is sent, changed or not, as row to (max, active), for example (20, true) when
        // untouched. doSave therefore rewrites every course of the class.
        EduPrimaryButton(
            text = "Enregistrer les pondérations",
            icon = Icons.Outlined.Save,
            loading = saving,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                onSave(rows.map { row -> val k = row.slot.codeCours + "@" + row.slot.codeSalle; row to (values[k] ?: row.maxNormal.toInt()) }
                    .associate { (r, m) -> r to (m to (activeStates[(r.slot.codeCours + "@" + r.slot.codeSalle)] ?: (r.slot.etat == 1))) })
            },
        )
    }
}

/**
 * Clamps to 1..100: minus at 1 stays 1 and plus at 100 stays 100. It holds no state, so the caller
 * must store the value passed to onChange.
 */
@Composable
private fun Stepper(value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        StepButton(Icons.Outlined.Remove) { onChange((value - 1).coerceAtLeast(1)) }
        Box(Modifier.width(52.dp), contentAlignment = Alignment.Center) {
            Text(value.toString(), color = EduColors.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        StepButton(Icons.Outlined.Add) { onChange((value + 1).coerceAtMost(100)) }
    }
}

/**
 * A circular 38 dp tap target with a tinted background. The icon has no content description.
 */
@Composable
private fun StepButton(icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(EduColors.primary.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(20.dp), tint = EduColors.primary) }
}
