/*
 * Renders the body of the evaluation periods screen inside a caller's column: notices, a loading
 * state, summary metrics, admin-only bulk open/lock buttons, an add button, one card per period
 * and an audit journal. The period list is read from the `data` snapshot given at construction.
 * The shared `MutableState` handles are passed on unchanged to `loadPeriodes`, `setSaisie` and the
 * per-period cards, so all of them read and write the same screen state. Every action button is
 * disabled while `busy` is true.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.EvalLockResponse
import com.dortarel.edumanage.data.network.EvalPeriode
import com.dortarel.edumanage.data.network.EvalPeriodesData
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle

import kotlinx.coroutines.CoroutineScope

internal class PeriodesScreenColumnContent(
    private val data: EvalPeriodesData?,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val busy: MutableState<Boolean>,
    private val dataState: MutableState<EvalPeriodesData?>,
    private val lock: MutableState<EvalLockResponse?>,
    private val info: MutableState<String?>,
    private val adding: MutableState<Boolean>,
    private val editing: MutableState<EvalPeriode?>,
    private val deleting: MutableState<EvalPeriode?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val errorText = error.value
        if (errorText != null) {
            // The retry action reloads the periods with the same shared states, so a failed load
            // can be retried straight from the error notice.
            NativeNotice(errorText, true, { loadPeriodes(scope, api, busy, dataState, error, lock) })
        }
        val infoText = info.value
        if (infoText != null) {
            NativeNotice(infoText)
        }
        if (data == null) {
            // Without data, the spinner appears only when no error is set, so a failed load shows
            // just the error notice with its retry. In both cases nothing below is drawn.
            if (error.value == null) {
                NativeLoading()
            }
            return
        }
        // If several periods are flagged active, only the first one's name is shown. If none is
        // active, the metric shows "Aucune".
        val active = data.periodes.firstOrNull { it.active }
        val metrics = listOf(
            NativeMetric("Périodes", data.periodes.size.toString(), Icons.Rounded.CalendarMonth, NativePalette.blue),
            NativeMetric("En cours", active?.nom ?: "Aucune", Icons.Rounded.PlayCircle, NativePalette.green),
            NativeMetric("Saisie ouverte", data.periodes.count { it.saisieOuverte }.toString(), Icons.Rounded.LockOpen, NativePalette.cyan),
            NativeMetric("Verrouillées", data.periodes.count { !it.saisieOuverte }.toString(), Icons.Rounded.Lock, NativePalette.orange),
        )
        // The open and locked counts split the list, so they always add up to the period count.
        // For example, 4 periods with 3 open show 3 and 1.
        NativeMetrics(metrics)
        // Bulk open/lock actions are only offered to administrators.
        val lockResponse = lock.value
        // A lock response that has not loaded yet (null) hides the bulk buttons in the same way as
        // a non-admin.
        if (lockResponse != null && lockResponse.isAdmin) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                NativeButton(
                    "Tout ouvrir",
                    { setSaisie(scope, api, busy, info, error, dataState, lock, null, true) },
                    Modifier.weight(1f),
                    !busy.value,
                    icon = Icons.Rounded.LockOpen,
                )
                NativeButton(
                    "Tout verrouiller",
                    { setSaisie(scope, api, busy, info, error, dataState, lock, null, false) },
                    Modifier.weight(1f),
                    !busy.value,
                    icon = Icons.Rounded.Lock,
                )
            }
        }
        // Adding a period only sets the `adding` flag. No request is sent from this button.
        val onClick = { adding.value = true }
        NativeButton(
            "Nouvelle période",
            onClick,
            enabled = !busy.value,
            icon = Icons.Rounded.Add,
        )
        NativeTitle("Périodes")
        for (p in data.periodes) {
            // Only active periods get the green accent, which matches the "En cours" metric.
            NativeCard(accent = if (p.active) NativePalette.green else null) {
                // The card content object is built and then invoked with the card's own column
                // scope.
                PeriodesScreenPeriodeCard(p, scope, api, busy, dataState, info, error, lock, editing, deleting)(this)
            }
        }
        // The journal title and card are left out entirely when the audit list is empty.
        if (data.audit.isNotEmpty()) {
            NativeTitle("Journal de saisie")
            NativeCard {
                PeriodesScreenAuditCard(data)(this)
            }
        }
    }
}
