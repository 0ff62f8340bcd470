/*
 * Shows a class's official grid in two steps: first the grid rows, each with how many students
 * have a value in it, then one editable field per student for the row the user taps.
 * loadMineducGrid is the only fetch path. It reads the class, year and period states and, on
 * success, writes back the grid together with the year and period the server answered with, so
 * later loads and writes reuse them. A period chip changes the period state and reloads. Saving
 * one student's value sends a clear, edit or add action and reloads the whole grid on success. The
 * states are handed by reference to the loader and the write callbacks, and back first leaves the
 * entry step before leaving the screen.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MineducGridResponse
import com.dortarel.edumanage.data.network.MineducRow
import com.dortarel.edumanage.data.network.MineducStudent
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * File-private, so only code in this file can refer to these steps.
 */
private enum class MineducStep { CLASSES, ROWS, ENTRY }

/**
 * Grille officielle (primaire / préscolaire) d'une classe : les lignes de la grille avec le
 * nombre de notes saisies, puis les notes des élèves pour la ligne choisie, écrites une à une.
 */
@Composable
fun MineducGridScreen(onDismiss: () -> Unit, option: ClassOption) {
    val api = koinInject<EduApiClient>()
    val scope = rememberCoroutineScope()
    // Keyed on option, so a different option passed in replaces the selected class; the other
    // states below are not keyed and keep their values.
    val selectedClass = remember(option) { mutableStateOf<ClassOption?>(option) }
    // Year and period start unset and are overwritten by the annee and periode of each successful
    // response, so every later request carries the server's values.
    val year = remember { mutableStateOf("") }
    val periode = remember { mutableStateOf(0) }
    val grid = remember { mutableStateOf<MineducGridResponse?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // The screen opens on the row list; only a tap on a row card moves it to ENTRY.
    var step by remember { mutableStateOf(MineducStep.ROWS) }
    var selectedRow by remember { mutableStateOf<MineducRow?>(null) }
    // Used by the error notice's retry and by the period chips; it runs the same loader as the
    // first load, in the composition's scope.
    val reload: () -> Unit = { scope.launch { loadMineducGrid(api, selectedClass, loading, year, periode, grid, error) } }
    // First load, run again whenever a different option is passed in.
    LaunchedEffect(option) { loadMineducGrid(api, selectedClass, loading, year, periode, grid, error) }
    // Only enabled during entry, where system back returns to the row list; on the row list, back
    // goes to whatever handles it outside this screen.
    PlatformBackHandler(step == MineducStep.ENTRY) { step = MineducStep.ROWS }

    // Local copies so the null checks in the branches below hold for the whole pass.
    val g = grid.value
    val row = selectedRow
    // onBack follows the same rule as the back handler: entry returns to rows, otherwise the
    // screen is dismissed.
    NativePage(
        title = option.label,
        eyebrow = "Grille officielle",
        onBack = { if (step == MineducStep.ENTRY) step = MineducStep.ROWS else onDismiss() },
        subtitle = g?.periodeLabel,
    ) {
        // Both notices sit above whichever body the branch below picks; the error one offers a
        // retry that calls reload.
        message.value?.let { NativeNotice(it) }
        error.value?.let { NativeNotice(it, true, reload) }
        when {
            // && binds before ||, so the spinner shows when there is no grid yet, or when a reload
            // runs and the current grid has no rows; a grid with rows stays on screen while it
            // reloads. With no grid and an error, only the error notice shows.
            g == null || loading.value && g.rows.isEmpty() -> if (error.value == null) NativeLoading(4, "Chargement de la grille")
            // An unavailable grid shows the server's message, or the default text when it sends
            // none.
            !g.available -> NativeNotice(g.message ?: "Grille officielle indisponible pour cette classe.")
            // Entry also needs a chosen row; with none, the when falls through to the row list.
            step == MineducStep.ENTRY && row != null -> {
                // The subtitle reads "sur" plus the row maximum, formatted by fmtN, and is omitted
                // when the row has no maximum.
                NativeTitle(row.label, row.max?.let { "sur ${fmtN(it)}" })
                // A grid that is not writable still lists every student, with fields and save
                // buttons disabled through readOnly.
                if (!g.writable) NativeNotice("Période verrouillée : consultation uniquement.", warning = true)
                g.students.forEach { student ->
                    MineducStudentRow(student, row, !g.writable) { newValue, oldValue ->
                        val cls = selectedClass.value
                        // Without a selected class nothing is sent and no message or error is set.
                        if (cls != null) scope.launch {
                            // Action envoyée au serveur selon l'ancienne et la nouvelle valeur
                            val action = if (newValue.isBlank()) "clear" else if (!oldValue.isNullOrBlank()) "edit" else "add"
                            // The period sent is the shown grid's periode, which a successful load
                            // also copies into the periode state.
                            val result = api.mineducWrite(cls.code, year.value, student.matricule, row.id, g.periode, action, newValue, oldValue)
                            if (result.isSuccess) {
                                message.value = "Enregistré."
                                // Reloaded after a successful write, so the values shown come from the server.
                                loadMineducGrid(api, selectedClass, loading, year, periode, grid, error)
                            } else {
                                // A failed write shows the exception's own message, not
                                // userFacingMessage as the loader does, and leaves the grid as it
                                // was.
                                error.value = result.exceptionOrNull()?.message ?: "Échec de l'enregistrement."
                            }
                        }
                    }
                }
            }
            else -> {
                // Period chips scroll sideways so any number of periods fits on one line.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when its code equals the grid's period; a tap stores the
                    // code first, so the reload it starts requests that period.
                    g.periods.forEach { p ->
                        FilterChip(p.code == g.periode, { periode.value = p.code; reload() }, { Text(p.label) })
                    }
                }
                NativeTitle("Lignes de la grille", g.rows.size.toString())
                g.rows.forEach { r ->
                    // Values are keyed by the row id as text; blank values are not counted.
                    val filled = g.students.count { !it.values[r.id.toString()].isNullOrBlank() }
                    // Remembers the tapped row and switches to entry; the row is kept when going
                    // back, and entry is only reached again through this tap.
                    NativeCard(onClick = { selectedRow = r; step = MineducStep.ENTRY }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(r.label, Modifier.weight(1f), color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text("$filled/${g.students.size}", color = NativePalette.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** Une ligne élève : la valeur saisie part avec l'ancienne valeur quand on valide. */
@Composable
private fun MineducStudentRow(student: MineducStudent, row: MineducRow, readOnly: Boolean, onChange: (String, String?) -> Unit) {
    // The stored value, or null when the student has no entry under this row id.
    val old = student.values[row.id.toString()]
    // Keyed on the stored value too, so after a reload brings a new server value the field resets
    // to it and drops any unsaved typing.
    var text by remember(student.matricule, row.id, old) { mutableStateOf(old.orEmpty()) }
    NativeCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(student.fullName, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(student.matricule, color = NativePalette.muted, fontSize = 11.sp)
            }
            // Fixed 96 dp width, one line, disabled in read-only mode.
            OutlinedTextField(text, { text = it }, Modifier.width(96.dp), enabled = !readOnly, singleLine = true)
            // Enabled only when editable and the trimmed text differs from the stored value, null
            // counted as empty. Old "12" with typed " 12 " stays disabled. The trimmed text is
            // sent together with the untrimmed old value.
            IconButton({ onChange(text.trim(), old) }, enabled = !readOnly && text.trim() != old.orEmpty()) {
                Icon(Icons.Rounded.Check, "Enregistrer")
            }
        }
    }
}

/**
 * Shared loader for the first load, retries, period changes and reloads after a write. Every state
 * it touches is passed in by reference, so its writes recompose the screen.
 */
private suspend fun loadMineducGrid(
    api: EduApiClient,
    selectedClass: MutableState<ClassOption?>,
    loading: MutableState<Boolean>,
    year: MutableState<String>,
    periode: MutableState<Int>,
    grid: MutableState<MineducGridResponse?>,
    error: MutableState<String?>,
) {
    // No class selected: returns at once, leaving loading and error untouched.
    val cls = selectedClass.value ?: return
    // Loading is raised and any old error cleared before the request, so a retry hides the
    // previous failure while it runs.
    loading.value = true
    error.value = null
    // On success the grid, year and period are replaced together; on failure the previous grid
    // stays and only the error is set.
    api.mineducGrid(cls.code, year.value, periode.value)
        .onSuccess { grid.value = it; year.value = it.annee; periode.value = it.periode }
        .onFailure { error.value = it.userFacingMessage() }
    // Lowered after either outcome.
    loading.value = false
}
