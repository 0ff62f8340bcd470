/*
 * Renders the action buttons for one evaluation period inside a FlowRow, and every button is
 * disabled while busy is true. The toggle and saisie buttons pass the shared MutableState holders
 * to callTogglePeriode and callSetSaisie, together with the given scope and api. The edit and
 * delete buttons make no call and only store the period in editing or deleting. The saisie button
 * is shown only when lock reports an admin.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalLockResponse
import com.dortarel.edumanage.data.network.EvalPeriode
import com.dortarel.edumanage.data.network.EvalPeriodesData

import kotlinx.coroutines.CoroutineScope

/**
 * Menu d'actions pour une période :
 *  - Basculer la période en cours (ou la désactiver si elle l'est déjà) ;
 *  - Ouvrir / Verrouiller la saisie (admin) ;
 *  - Modifier ;
 *  - Supprimer.
 */
class PeriodeActionButtons(
    private val periode: EvalPeriode,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<EvalPeriodesData?>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
    private val lock: MutableState<EvalLockResponse?>,
    private val editing: MutableState<EvalPeriode?>,
    private val deleting: MutableState<EvalPeriode?>
) {

    /**
     * Declared as an extension on FlowRowScope, so it can only be invoked from inside a FlowRow
     * content lambda.
     */
    @Composable
    fun FlowRowScope.Content() {
        // Only one toggle button is shown: an active period gets the "nonencours" action and an
        // inactive one gets "encours", each with its own info message naming the period.
        if (periode.active) {
            TextButton(
                onClick = {
                    callTogglePeriode(
                        scope, api, busy, data, info, error, periode.code, "nonencours",
                        "« ${periode.nom} » n'est plus en cours."
                    )
                },
                enabled = !busy.value
            ) { Text("⏸️ Mettre hors cours") }
        } else {
            TextButton(
                onClick = {
                    callTogglePeriode(
                        scope, api, busy, data, info, error, periode.code, "encours",
                        "« ${periode.nom} » est maintenant la période en cours."
                    )
                },
                enabled = !busy.value
            ) { Text("▶️ Définir en cours") }
        }

        // The == true comparison hides the button both when lock.value is null and when isAdmin is
        // not true.
        if (lock.value?.isAdmin == true) {
            // Sends the negation of saisieOuverte, so open entry becomes locked and locked entry
            // becomes open; the label reads the same flag.
            TextButton(
                onClick = {
                    callSetSaisie(scope, api, busy, info, error, data, lock, periode.code, !periode.saisieOuverte)
                },
                enabled = !busy.value
            ) { Text(if (periode.saisieOuverte) "Verrouiller la saisie" else "Ouvrir la saisie") }
        }

        // Only assigns the period to the shared state; whoever observes editing or deleting
        // performs the actual edit or removal.
        TextButton(onClick = { editing.value = periode }, enabled = !busy.value) { Text("✏️ Modifier") }
        TextButton(onClick = { deleting.value = periode }, enabled = !busy.value) { Text("🗑️ Supprimer") }
    }
}
