/*
 * Wires one approve or reject button to shared screen state. A tap sets busy, then
 * runIdentityApproval runs on the caller's scope with every state holder. Reading busy.value in
 * enabled makes the button recompose as disabled.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dortarel.edumanage.data.network.EduApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton d'action (valider ou refuser) des demandes d'identité sélectionnées. */
@Composable
internal fun IdentityActionButton(
    scope: CoroutineScope,
    api: EduApiClient,
    approve: Boolean,
    busy: MutableState<Boolean>,
    selected: SnapshotStateList<Int>,
    note: MutableState<String>,
    notice: MutableState<String>,
    reload: MutableState<Int>,
    error: MutableState<String>,
    confirm: MutableState<Boolean>,
) {
    // busy is set synchronously, before the launch, so the button is already disabled when the
    // coroutine starts.
    TextButton(onClick = {
        // Bloque les boutons jusqu'à la fin de la requête
        busy.value = true
        scope.launch {
            // The arguments are passed in a different order from this function's parameters, so
            // they must follow runIdentityApproval's signature.
            runIdentityApproval(
                api, selected, approve, note, notice, reload, error, busy, confirm,
            )
        }
    }, enabled = !busy.value) {
        IdentityActionLabel(approve)
    }
}
