/*
 * Save button for the period add/edit form. The click calls `act` with "ajouter" when `edit` is
 * null, or with "modifier" otherwise, and then clears `adding` and `editing`.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalPeriode
import com.dortarel.edumanage.data.network.EvalPeriodesData

import kotlinx.coroutines.CoroutineScope

internal class PeriodesScreenEditButton(
    private val edit: EvalPeriode?,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val code: MutableState<String>,
    private val nom: MutableState<String>,
    private val sem: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val dataState: MutableState<EvalPeriodesData?>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
    private val adding: MutableState<Boolean>,
    private val editing: MutableState<EvalPeriode?>,
) {
    @Composable
    operator fun invoke() {
        val onClick = {
            if (edit == null) {
                act(scope, api, busy, dataState, info, error, "ajouter", code.value, nom.value.trim(), sem.value, "Période « ${nom.value.trim()} » ajoutée.")
            } else {
                // In edit mode the code sent is the edited period's own code, not the code field's
                // value. The name is trimmed both in the request and in the success message.
                act(scope, api, busy, dataState, info, error, "modifier", edit.code, nom.value.trim(), sem.value, "Période « ${nom.value.trim()} » modifiée.")
            }
            adding.value = false
            editing.value = null
        }
        // Both code and name must be non-blank; for example, a name of only spaces disables the
        // button. The code field is checked even in edit mode, where its value is not sent, and
        // `sem` is not checked at all.
        val enabled = code.value.isNotBlank() && nom.value.isNotBlank()
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Enregistrer")
        }
    }
}
