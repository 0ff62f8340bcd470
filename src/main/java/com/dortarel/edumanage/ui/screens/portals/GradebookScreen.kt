/*
 * "Cahier de cotes" (portal_personnel/cahier.php): the teacher's gradebook targets, then for one
 * target and period its evaluations, pupils and progress tabs, the score-entry page of one
 * evaluation and the edit page of an evaluation. Every change posts through gradebookAction and
 * the state the reply carries replaces the shown one.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.GbItem
import com.dortarel.edumanage.data.network.GbProgress
import com.dortarel.edumanage.data.network.GbState
import com.dortarel.edumanage.data.network.GbTarget
import com.dortarel.edumanage.data.network.GbTargets
import com.dortarel.edumanage.data.network.gradebookAction
import com.dortarel.edumanage.data.network.gradebookProgress
import com.dortarel.edumanage.data.network.gradebookState
import com.dortarel.edumanage.data.network.gradebookTargets
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativeSegments
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Which page shows is decided by state: an edited evaluation first, then an evaluation being
 * scored, then the target list or the tabs of the chosen target.
 */
@Composable
fun GradebookScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api: EduApiClient = remember { koin.get() }
    val prefs: AppPreferences = remember { koin.get() }
    val scope = rememberCoroutineScope()
    // Null until the targets load.
    var targets by remember { mutableStateOf<GbTargets?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var target by remember { mutableStateOf<GbTarget?>(null) }
    // Empty until a target is picked, then set to that target's defaultPeriod.
    var period by remember { mutableStateOf("") }
    var state by remember { mutableStateOf<GbState?>(null) }
    var tab by remember { mutableStateOf(0) }
    // Shared with the child pages so their buttons are disabled while a request runs.
    val busy = remember { mutableStateOf(false) }
    val scoring = remember { mutableStateOf<GbItem?>(null) }
    val editing = remember { mutableStateOf<GbItem?>(null) }

    // Runs once; a failure leaves targets null and shows the error.
    LaunchedEffect(Unit) { api.gradebookTargets().onSuccess { targets = it }.onFailure { error = it.userFacingMessage() } }
    // Reruns when the target or the period changes. It returns without fetching when no target is
    // chosen, and clears state first so loading shows instead of the previous period's data.
    LaunchedEffect(target, period) {
        val t = target ?: return@LaunchedEffect
        state = null
        api.gradebookState(t.key, period, prefs).onSuccess { state = it; error = null }.onFailure { error = it.userFacingMessage() }
    }

    // Does nothing without a target. busy is cleared after either outcome. On success the returned
    // state replaces the shown one only when present, and done runs only on success, so a failed
    // save keeps its page open with the error.
    fun act(action: String, extra: Map<String, Any?>, done: () -> Unit) {
        val t = target ?: return
        busy.value = true
        scope.launch {
            api.gradebookAction(action, t.key, period, extra)
                .onSuccess { r -> r.state?.let { state = it }; error = null; done() }
                .onFailure { error = it.userFacingMessage() }
            busy.value = false
        }
    }

    val t = target
    val s = state
    val e = editing.value
    // Each early return replaces the whole page with the child page.
    if (t != null && e != null) {
        // A successful save or delete closes the editor; delete posts only the evaluation id.
        GradebookItemPage(e, busy.value, error, { act("save_item", it) { editing.value = null } },
            { act("delete_item", mapOf("id" to e.id)) { editing.value = null } }) { editing.value = null }
        return
    }
    val item = scoring.value
    if (t != null && s != null && item != null) {
        // The payload maps each pupil's matricule to the entered text; success returns to the
        // tabs.
        GradebookScoresPage(s, item, busy.value, error, { scoring.value = null }) { payload ->
            act("scores", mapOf("item" to item.id, "scores" to payload)) { scoring.value = null }
        }
        return
    }
    // Back from a target returns to the target list by clearing target and state instead of
    // leaving the screen.
    NativePage("Cahier de cotes", if (t == null) onBack else ({ target = null; state = null }),
        subtitle = t?.let { "${it.room} · ${it.course}" } ?: targets?.year) {
        error?.let { NativeNotice(it, true) }
        if (t == null) {
            val list = targets
            if (list == null) {
                // Loading shows only when no error is shown above.
                if (error == null) NativeLoading(3)
            } else {
                if (list.message.isNotBlank()) NativeNotice(list.message)
                list.targets.forEach { g ->
                    NativeCard { NativeListRow(g.course, subtitle = g.room, onClick = { target = g; period = g.defaultPeriod; tab = 0 }) }
                }
            }
            return@NativePage
        }
        // Shown only with more than one period; indexOfFirst gives -1 when the current period
        // matches none.
        if (t.periods.size > 1) NativeSegments(t.periods.map { it.label }, t.periods.indexOfFirst { it.code == period }) { period = t.periods[it].code }
        if (s == null) {
            if (error == null) NativeLoading(3)
            return@NativePage
        }
        NativeSegments(listOf("Évaluations", "Élèves", "Évolution"), tab) { tab = it }
        AnimatedContent(tab) { i ->
            with(GradebookScreenItemContent(s, s.readOnly || !s.period.open, api, t, busy, scoring, editing)) { invoke(i) }
        }
    }
}

@Composable
internal fun ItemsList(state: GbState, busy: Boolean, canEdit: Boolean, onScore: (GbItem) -> Unit, onEdit: (GbItem) -> Unit, onAdd: () -> Unit) {
    // The add button below still shows when the list is empty.
    if (state.items.isEmpty()) NativeNotice("Aucune évaluation pour cette période.")
    val scores = state.scoreMap
    state.items.forEach { it ->
        NativeCard {
            // The value counts recorded scores over pupils: 18 scores for 24 pupils gives "18/24".
            // An unknown kind shows its raw code.
            NativeListRow(it.title, subtitle = "${state.kindLabels[it.kind] ?: it.kind} · /${num(it.max)}",
                value = "${scores[it.id]?.size ?: 0}/${state.students.size}", onClick = { onScore(it) })
            if (canEdit) TextButton(onClick = { onEdit(it) }, enabled = !busy) { Text("Modifier") }
        }
    }
    if (canEdit) NativeButton("Nouvelle évaluation", onClick = onAdd, enabled = !busy, secondary = true)
}

@Composable
internal fun StudentsList(state: GbState) {
    val rows = state.computed.byStudent
    NativeCard {
        state.students.forEach { st ->
            NativeListRow(st.name, subtitle = st.matricule, value = rows[st.matricule]?.note?.let(::num) ?: "—")
        }
    }
}

@Composable
internal fun GradebookProgressTab(api: EduApiClient, target: String) {
    // Reset per target so a new target does not show the old progress.
    var progress by remember(target) { mutableStateOf<GbProgress?>(null) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    LaunchedEffect(target) { api.gradebookProgress(target).onSuccess { progress = it }.onFailure { error = it.userFacingMessage() } }
    error?.let { NativeNotice(it, true) }
    // Shows loading only while there is no error, then stops drawing.
    val p = progress ?: return run { if (error == null) NativeLoading(2) }
    // Only the level "warning" is drawn as a warning.
    p.insights.forEach { NativeNotice(it.text, warning = it.level == "warning") }
    NativeCard {
        p.students.forEach { st ->
            NativeListRow(st.name, subtitle = st.points.joinToString(" · ") { v -> v?.let(::num) ?: "—" }, value = st.average?.let(::num) ?: "—")
        }
    }
}

/** Score entry of one evaluation: one field per pupil, prefilled with the recorded score or code. */
@Composable
private fun GradebookScoresPage(state: GbState, item: GbItem, busy: Boolean, error: String?, onBack: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    val scores = state.scoreMap[item.id].orEmpty()
    // A "note" status shows the formatted score and any other status shows its code; a pupil with
    // nothing recorded gets "".
    fun recorded(m: String) = scores[m]?.let { if (it.status == "note") it.score?.let(::num) else it.status }.orEmpty()
    // Seeded once per evaluation id, so entries survive recomposition but reset when another
    // evaluation opens.
    val values = remember(item.id) { mutableStateMapOf<String, String>().apply { state.students.forEach { put(it.matricule, recorded(it.matricule)) } } }
    val changed = state.students.filter { (values[it.matricule] ?: "") != recorded(it.matricule) }
    // Commas count as decimal points, and blank fields are skipped. The codes nr, disp and abs
    // pass only in lowercase, since the text is not lowercased. Anything else must be a number
    // from 0 to max: with max 20, "12,5" passes while "21" and "ABS" are invalid.
    val invalid = values.filterValues { v ->
        val n = v.trim().replace(',', '.')
        n.isNotEmpty() && n !in setOf("nr", "disp", "abs") && n.toDoubleOrNull().let { it == null || it < 0 || it > item.max }
    }.keys
    NativePage(item.title, onBack, subtitle = "/${num(item.max)}", bottomBar = { GradebookScoresPageContent(onBack, busy, onSave, changed, values, invalid)() }) {
        error?.let { NativeNotice(it, true) }
        state.students.forEach { st ->
            val v = values[st.matricule].orEmpty()
            OutlinedTextField(v, { values[st.matricule] = it }, Modifier.fillMaxWidth(), label = { Text(st.name) },
                suffix = { GradebookScoresPageValueLabel(v, item)() }, isError = st.matricule in invalid, singleLine = true)
        }
    }
}

/** Creates (id 0) or edits an evaluation; a saved evaluation can also be deleted, in two taps. */
@Composable
private fun GradebookItemPage(item: GbItem, busy: Boolean, error: String?, onSave: (Map<String, Any?>) -> Unit, onDelete: () -> Unit, onBack: () -> Unit) {
    // Fields are reset per evaluation id.
    var title by remember(item.id) { mutableStateOf(item.title) }
    var max by remember(item.id) { mutableStateOf(num(item.max)) }
    val confirmDeleteState = remember(item.id) { mutableStateOf(false) }
    NativePage(item.title.ifBlank { "Nouvelle évaluation" }, onBack) {
        error?.let { NativeNotice(it, true) }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Intitulé") }, singleLine = true)
        OutlinedTextField(max, { max = it }, Modifier.fillMaxWidth(), label = { Text("Maximum") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        NativeButton("Enregistrer", onClick = {
            onSave(mapOf("id" to item.id.takeIf { it != 0 }, "kind" to item.kind, "title" to title.trim(),
                "max" to (max.replace(',', '.').toDoubleOrNull() ?: item.max), "coef" to item.coef))
        }, enabled = !busy, loading = busy)
        // Only a saved evaluation can be deleted.
        if (item.id != 0) {
            // The first tap arms the deletion and the second tap deletes.
            TextButton(onClick = { if (confirmDeleteState.value) onDelete() else confirmDeleteState.value = true }, enabled = !busy) {
                DeleteButtonLabel(confirmDeleteState)(this)
            }
        }
    }
}
