package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MineducGridResponse
import com.dortarel.edumanage.data.network.MineducRow
import com.dortarel.edumanage.data.network.MineducStudent
import com.dortarel.edumanage.data.repository.ClassOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Élément de la liste des élèves d'une ligne : saisie de la note puis rechargement de la grille. */
class MineducStudentItem(
    private val items: List<MineducStudent>,
    private val row: MineducRow,
    private val gInlined: MineducGridResponse,
    private val selectedClassState: MutableState<ClassOption?>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val yearState: MutableState<String>,
    private val messageState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val selectedPeriodeState: MutableState<Int>,
    private val gridState: MutableState<MineducGridResponse?>,
    private val errorState: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        var dirty = p4
        // A zero in bits 1-3 means the caller did not say whether the item scope changed, so the
        // composer is asked: 4 marks it changed, 2 unchanged.
        if ((p4 and 6) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x30) == 0) {
            // The same check for the index in bits 4-6: 32 marks it changed, 16 unchanged.
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // The body is skipped only when the mask reports both arguments unchanged and the composer
        // allows skipping.
        if ((dirty and 0x93) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                637721124, dirty, -1,
                "com.dortarel.edumanage.ui.components.uniqueItems.<anonymous> (SafeLazy.kt:28)"
            )
        }
        // The index must be within items, or this throws.
        val student = items[p2]
        p3.startReplaceGroup(-138336073)
        val readOnly: Boolean = !gInlined.writable
        p3.startReplaceGroup(-1224400529)
        // The callback is rebuilt when any captured object changes, so a write never targets a
        // stale student, row or grid. yearState is not a key because its value is read when the
        // callback runs.
        val invalid = p3.changed(selectedClassState) or p3.changedInstance(scope) or
            p3.changedInstance(api) or p3.changedInstance(student) or
            p3.changedInstance(row) or p3.changedInstance(gInlined)
        var onChange = p3.rememberedValue()
        // Composer.Empty marks the first composition, when nothing has been remembered yet.
        if (invalid || onChange === Composer.Empty) {
            onChange = { newValue: String, oldValue: String? ->
                val cls = selectedClassState.value
                if (cls != null) {
                    // With no class selected the edit is dropped without any message.
                    scope.launch {
                        // Action envoyée au serveur selon l'ancienne et la nouvelle valeur
                        val action = if (newValue.isBlank()) {
                            "clear"
                        } else if (!oldValue.isNullOrBlank()) {
                            "edit"
                        } else {
                            "add"
                        }
                        val result = api.mineducWrite(
                            cls.code,
                            yearState.value,
                            student.matricule,
                            row.id,
                            gInlined.periode,
                            action,
                            newValue,
                            oldValue
                        )
                        if (result.isSuccess) {
                            messageState.value = "Enregistré."
                            // The grid is reloaded only after a successful write, so the values
                            // shown come from the server.
                            loadMineducGrid(
                                api,
                                selectedClassState,
                                loadingState,
                                yearState,
                                selectedPeriodeState,
                                gridState,
                                errorState
                            )
                        } else {
                            // The fallback text covers a failure with no exception or an exception
                            // with no message.
                            errorState.value = result.exceptionOrNull()?.message ?: "Échec de l'enregistrement."
                        }
                    }
                }
            }
            p3.updateRememberedValue(onChange)
        }
        // Each startReplaceGroup needs its matching endReplaceGroup in the same order, or the
        // composition is corrupted.
        p3.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        MineducStudentRow(student, row, readOnly, onChange as (String, String?) -> Unit, p3, 0)
        p3.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
