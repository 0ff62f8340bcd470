/*
 * Shows a confirmation button labelled "Enregistrer". A click first sets the confirmation flag to
 * false and then passes the fiche, the edits, the invalid keys and all the caller's state holders
 * to saveFiche, along with the coroutine scope.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.CzFiche
import com.dortarel.edumanage.data.network.EduApiClient
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

// Bouton de confirmation : ferme la demande de confirmation puis enregistre la fiche.
internal class FicheViewSaveButton(
    private val fiche: CzFiche,
    private val edits: SnapshotStateMap<String, String>,
    private val invalid: Set<String>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val confirmSave: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val notice: MutableState<Pair<String, Boolean>>,
    private val reload: MutableState<Int>
) {
    /**
     * Keeps no state of its own: every flag it reads or writes is a MutableState owned by the
     * caller, so the caller's UI sees these changes.
     */
    @Composable
    public fun Content() {
        // confirmSave is cleared before saveFiche runs, so the confirmation request is already
        // closed even if saveFiche throws.
        TextButton(
            onClick = {
                confirmSave.value = false
                saveFiche(fiche, edits, scope, invalid, editing, saving, api, notice, reload)
            },
            content = { Text("Enregistrer") }
        )
    }
}
