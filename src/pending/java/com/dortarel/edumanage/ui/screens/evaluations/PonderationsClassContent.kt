/*
 * Renders the body of the ponderation screen and routes the editor's save request. Until groups is
 * loaded it shows a skeleton; after that it shows the class picker when no option is given, or the
 * editor for the chosen class. Picking a class writes it into selected. A save either goes
 * straight to doSave with no rank recalculation or is parked in pendingRecalc, which
 * PonderationsSaveButton later clears.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PonderationRow
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.components.EduSkeletonList

import kotlinx.coroutines.CoroutineScope

/** Contenu principal : skeleton, sélecteur de classes, éditeur pour une classe. */
class PonderationsClassContent(
    private val selected: androidx.compose.runtime.MutableState<ClassOption?>,
    private val rowsForClass: List<PonderationRow>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val repo: DataRepository,
    private val sync: SyncEngine,
    private val groups: androidx.compose.runtime.MutableState<List<Pair<ClassOption, List<PonderationRow>>>?>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingRecalc: androidx.compose.runtime.MutableState<Map<PonderationRow, Pair<Int, Boolean>>?>,
    private val savedMsg: androidx.compose.runtime.MutableState<String?>,
    private val year: androidx.compose.runtime.MutableState<String>
) {
    @Composable fun AnimatedContentScope.Content(option: ClassOption?) {
        when {
            // This branch is checked first, so the skeleton wins even when an option is already
            // selected.
            groups.value == null -> EduSkeletonList(rows = 6, modifier = Modifier.fillMaxWidth())
            option == null -> ClassPickerList(
                groups = groups.value ?: emptyList(),
                onPick = { selected.value = it },
            )
            else -> {
                // The editor gets rowsForClass as passed at construction, not rows derived from
                // option.
                ClassPonderationEditor(
                    rows = rowsForClass,
                    saving = saving.value,
                    onSave = { edits ->
                        if (!saving.value) {
                            // Keeps rows that already have evaluations and whose new ponderation
                            // differs from maxNormal truncated to Int; e.g. 4 evaluations,
                            // maxNormal 20.0, new value 30 is kept, while new value 20 is not.
                            val affected = edits.filterKeys {
                                it.evaluationCount > 0 &&
                                        edits.getValue(it).first != it.maxNormal.toInt()
                            }
                            // When any row qualifies, the whole edit map is stored, not just the
                            // matching rows, and nothing is saved yet.
                            if (affected.isNotEmpty()) pendingRecalc.value = edits
                            else doSave(scope, saving, savedMsg, sync, api, repo, year, groups,
                                edits, recalcSet = emptySet())
                        }
                    },
                )
            }
        }
    }
}
