/*
 * Draws the save button for one pupil. On click it checks the percentage typed for each checked
 * course and, if all pass, launches EnregistrerRepechageAction in the given scope with the shared
 * state.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalRepechageDetail
import com.dortarel.edumanage.data.network.EvalRepechageEleve
import com.dortarel.edumanage.ui.native_.NativeButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RepechageEnregistrerButton(
    detail: EvalRepechageDetail,
    scope: CoroutineScope,
    api: EduApiClient,
    eleve: EvalRepechageEleve,
    classe: String,
    annee: String,
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
    pourc: SnapshotStateMap<Int, String>,
    coches: SnapshotStateMap<Int, Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    date: MutableState<String>,
) {
    NativeButton(
        "Enregistrer",
        {
            // A checked course needs a blank percentage or a number that is not below 0 nor above 100
            val valide = detail.cours.all { cours ->
                val v = pourc[cours.idAttrib].orEmpty().trim().replace(',', '.')
                coches[cours.idAttrib] != true || v.isBlank() ||
                    (v.toDoubleOrNull()?.let { !(it < 0.0) && !(it > 100.0) } == true)
            }
            // One bad course blocks the save, and nothing is launched.
            if (!valide) {
                error.value = "Les pourcentages doivent être compris entre 0 et 100."
                return@NativeButton
            }
            // The save runs in the caller's scope, so the click handler returns at once and leaves
            // busy, date, onSaved and onBack to the action.
            scope.launch {
                EnregistrerRepechageAction(
                    api, eleve, classe, annee, detail, busy, date, coches, pourc, onSaved, onBack, error
                )
            }
        },
        Modifier.fillMaxWidth(),
        !busy.value,
        busy.value,
        Icons.Rounded.Save
    )
}
