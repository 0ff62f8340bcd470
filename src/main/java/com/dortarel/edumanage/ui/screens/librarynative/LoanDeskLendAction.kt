/*
 * Sends a loan request for one member and one item, then reports the outcome through the Compose
 * states the caller passes in. An accepted loan sets a success notice, clears the selected item,
 * member and duration, and bumps reloadTick. A refusal or request failure only sets an error
 * notice. lending is reset once the request has been handled.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LoanDeskConfig
import com.dortarel.edumanage.data.network.LoanDeskItem
import com.dortarel.edumanage.data.network.LoanDeskMember
import com.dortarel.edumanage.data.network.loanDeskLend
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.screens.frDate

internal suspend fun lendLoanDeskItem(
    api: EduApiClient,
    member: LoanDeskMember,
    item: LoanDeskItem,
    config: LoanDeskConfig?,
    duree: MutableState<Int?>,
    notice: MutableState<Pair<String, Boolean>?>,
    itemState: MutableState<LoanDeskItem?>,
    memberState: MutableState<LoanDeskMember?>,
    reloadTick: MutableState<Int>,
    lending: MutableState<Boolean>,
) {
    // The loan duration is only sent when the desk allows changing it.
    val days = if (config?.dureeModifiable == true) duree.value ?: member.dureeDefaut else null
    api.loanDeskLend(member.idEmpr, item.explId, days).onSuccess { result ->
        if (result.ok) {
            // Unlimited loans, or any loan whose return date is blank, get the "sans date de
            // retour" suffix instead of a formatted date.
            val retourNote =
                if (!result.illimite && result.retour.isNotBlank()) {
                    " — retour le ${frDate(result.retour)}"
                } else {
                    " (sans date de retour)"
                }
            // The Pair's Boolean marks an error: it is false here and true for a refusal or
            // failure.
            notice.value = Pair(
                (result.msg.ifBlank { "Prêt enregistré." } ) + retourNote,
                false,
            )
            itemState.value = null
            memberState.value = null
            duree.value = null
            // Changing the counter lets code that reads reloadTick see that a loan was recorded.
            reloadTick.value = reloadTick.value + 1
        } else {
            notice.value = Pair(result.msg.ifBlank { "Prêt refusé." }, true)
        }
    }.onFailure { throwable ->
        notice.value = Pair(throwable.userFacingMessage(), true)
    }
    lending.value = false
}
