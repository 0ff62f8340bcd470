/*
 * Provides the "Sans recalcul" choice for pending ponderation edits. A click hands the full edit
 * map to doSave with an empty recalcSet, so no row asks the API to recalculate ranks. It then sets
 * pendingRecalc back to null, undoing the deferral that PonderationsClassContent made for edits
 * touching evaluated rows.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.repository.ClassOption
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.PonderationRow
import com.dortarel.edumanage.data.sync.SyncEngine

import kotlinx.coroutines.CoroutineScope

/** Bouton qui sauvegarde les modifications sans recalcul et ferme la demande de recalcul. */
class PonderationsSaveButton(
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val repo: DataRepository,
    private val sync: SyncEngine,
    private val edits: Map<PonderationRow, Pair<Int, Boolean>>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val savedMsg: androidx.compose.runtime.MutableState<String?>,
    private val year: androidx.compose.runtime.MutableState<String>,
    private val groups: androidx.compose.runtime.MutableState<List<Pair<ClassOption, List<PonderationRow>>>?>,
    private val pendingRecalc: androidx.compose.runtime.MutableState<Map<PonderationRow, Pair<Int, Boolean>>?>
) {
    @Composable fun Content() {
        TextButton(
            onClick = {
                doSave(scope, saving, savedMsg, sync, api, repo, year, groups, edits,
                    recalcSet = emptySet())
                pendingRecalc.value = null
            },
        ) { Text("Sans recalcul") }
    }
}
