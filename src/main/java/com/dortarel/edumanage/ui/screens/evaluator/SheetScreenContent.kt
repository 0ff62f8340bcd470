/*
 * Renders a grade-entry sheet whose typed grades live in the shared values map, keyed by student
 * id, and saves the changed ones through EvaluatorClient. Each recomposition rebuilds the grade
 * report and the list of changed students from the sheet and that map, and uses them for the save
 * button and the reason dialog. Saving runs in scope, toggles saving, posts the result into
 * message, and increments reload on success. When the report holds corrections, the reason dialog
 * is opened first instead of saving directly.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EvaluatorClient
import com.dortarel.edumanage.data.network.EvaluatorCourse
import com.dortarel.edumanage.data.network.EvaluatorSheet
import com.dortarel.edumanage.data.network.EvaluatorStudent
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.launch

/**
 * Feuille de saisie : en-tête, colonnes, liste virtualisée des élèves et bouton
 * « Enregistrer » fixé en bas.
 */
internal class SheetScreenContent(
    private val values: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val client: EvaluatorClient,
    private val course: EvaluatorCourse,
    private val askReason: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val reason: MutableState<String>,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke(sheet: EvaluatorSheet) {
        // Students whose grade was never typed are passed with an empty entry, so the report
        // always covers the whole sheet.
        val assistantEntries = sheet.students.map {
            AssistantEntry(it.id, it.name, values[it.id].orEmpty(), it.note)
        }
        val report = analyzeGrades(assistantEntries, sheet.course.max)

        // A student counts as changed only if the trimmed entry differs from the formatted
        // original and is not blank; clearing a field therefore never yields a change. Example: no
        // original note and entry "14" compares "" with "14", so that student is included.
        val changes = sheet.students.filter {
            values[it.id]?.trim().orEmpty() != (it.note?.let { note -> formatGrade(note) } ?: "") &&
                !values[it.id].isNullOrBlank()
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // The 110 dp bottom padding lets the last rows scroll above the save bar that is
            // pinned over the list.
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { SheetHeader(report, sheet, scope, listState) }
                item { SheetColumnHeader(sheet, message) }
                // Rows are keyed by student id, so row state follows the student rather than the
                // position.
                itemsIndexed(sheet.students, key = { _, student -> student.id }) { index, student ->
                    SheetStudentRow(
                        index = index,
                        student = student,
                        students = sheet.students,
                        values = values,
                        sheet = sheet,
                    )
                }
            }

            // The save bar is shown only while the sheet is open for entry.
            if (sheet.entryOpen) {
                Column(
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(NativePalette.surface)
                        .navigationBarsPadding()
                        .padding(16.dp),
                ) {
                    // Invalid grades take precedence: with 2 invalid entries and 3 changes, the
                    // label reads "Corrigez 2 note(s) invalide(s)".
                    val buttonLabel = when {
                        !report.ready -> "Corrigez ${report.invalid.size} note(s) invalide(s)"
                        changes.isEmpty() -> "Aucune modification"
                        else -> "Enregistrer ${changes.size} note(s)"
                    }
                    // When the report counts corrections, clicking only opens the reason dialog,
                    // and its confirm button receives the same changes and state.
                    NativeButton(
                        text = buttonLabel,
                        onClick = {
                            if (report.corrections > 0) askReason.value = true
                            else save(changes, sheet, scope, values, saving, message, client, course, reason, reload)
                        },
                        enabled = report.ready && changes.isNotEmpty(),
                        loading = saving.value,
                        icon = Icons.Rounded.CloudUpload,
                    )
                }
            }
        }

        if (askReason.value) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { askReason.value = false },
                confirmButton = {
                    ReasonConfirmButton(changes, sheet, scope, reason, askReason, saving, message, reload, client, course, values)
                },
                dismissButton = { ReasonDismissButton(askReason) },
                title = { ReasonDialogTitle() },
                text = { ReasonDialogText(report, reason) },
            )
        }
    }
}

/**
 * Sends only the changed students' grades, while originals covers every student on the sheet.
 */
internal fun save(
    changes: List<EvaluatorStudent>,
    sheet: EvaluatorSheet,
    scope: kotlinx.coroutines.CoroutineScope,
    values: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    saving: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    client: EvaluatorClient,
    course: EvaluatorCourse,
    reason: MutableState<String>,
    reload: MutableState<Int>,
) {
    // Commas become dots, so an entry of " 12,5 " is sent as "12.5".
    val notes = changes.associate { it.id to (values[it.id].orEmpty().trim().replace(',', '.')) }
    // Originals use the note's plain toString rather than formatGrade, and a missing note
    // becomes an empty string.
    val originals = sheet.students.associate { it.id to (it.note?.toString() ?: "") }
    saving.value = true
    // Any previous result message is cleared before the request starts.
    message.value = null
    scope.launch {
        client.save(course.id, notes, originals, reason.value.trim())
            .onSuccess { count ->
                message.value = "$count note(s) enregistrée(s)." to false
                // The reason is cleared only on success, so after a failure the typed reason
                // is still there for a retry.
                reason.value = ""
                // Incremented once per successful save, giving anything that reads reload a
                // new value.
                reload.value += 1
            }
            .onFailure { message.value = it.userFacingMessage() to true }
        // Runs after either outcome, once the suspended save call has returned, so the button
        // always leaves its loading state.
        saving.value = false
    }
}
