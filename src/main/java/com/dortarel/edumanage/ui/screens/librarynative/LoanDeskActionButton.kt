/*
 * Confirms a pending loan-desk action for one loan. A click sets the caller's acting flag and runs
 * the matching API call in the given scope. It then reports the outcome through onNotice, where
 * true marks an error, and reloads only when the server answers ok. Finally it clears the acting
 * flag and the pending action.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LoanDeskLoan
import com.dortarel.edumanage.data.network.loanDeskCancel
import com.dortarel.edumanage.data.network.loanDeskRenew
import com.dortarel.edumanage.data.network.loanDeskReturn
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.screens.frDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LoanDeskActionButton(
    action: LoanAction, api: EduApiClient, loan: LoanDeskLoan,
    renewDays: Int, acting: Boolean,
    scope: CoroutineScope,
    onActingChange: (Boolean) -> Unit,
    onNotice: (Pair<String, Boolean>?) -> Unit,
    onReload: () -> Unit, onPending: (LoanAction?) -> Unit,
) {
    // Disabled while acting, so a second click cannot start a duplicate request.
    TextButton(
        enabled = !acting,
        onClick = {
            onActingChange(true)
            scope.launch {
                // All three calls take loan.explId, and only Renew also passes renewDays.
                val res = when (action) {
                    is LoanAction.Return -> api.loanDeskReturn(loan.explId)
                    is LoanAction.Renew -> api.loanDeskRenew(loan.explId, renewDays)
                    is LoanAction.Cancel -> api.loanDeskCancel(loan.explId)
                }
                res.onSuccess { r ->
                    val message = when (action) {
                        is LoanAction.Return -> "Retour enregistré."
                        is LoanAction.Renew -> "Prêt prolongé jusqu\u0027au ${frDate(r.retour)}."
                        is LoanAction.Cancel -> "Prêt annulé."
                    }
                    // A non-blank server message replaces the local text, and a refused call with
                    // a blank msg falls back to a generic refusal.
                    onNotice(if (r.ok) (r.msg.ifBlank { message }) to false
                             else (r.msg.ifBlank { "Opération refusée." }) to true)
                    if (r.ok) onReload()
                }.onFailure { onNotice(it.userFacingMessage() to true) }
                // Reached after success and failure alike, so the button re-enables either way.
                onActingChange(false)
                onPending(null)
            }
        },
    ) { Text(if (acting) "Patientez…" else "Confirmer") }
}
