/*
 * Opens the receipt of one recent payment. open() asks EduApiClient.finReceipt for it and passes a
 * successful result to onOpen. On failure it puts the user-facing message into errorState. In both
 * cases it then clears openingState.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinReceipt
import com.dortarel.edumanage.data.network.FinRecentPayment
import com.dortarel.edumanage.data.network.finReceipt
import com.dortarel.edumanage.data.network.userFacingMessage

internal class RecentPaymentOpenAction(
    private val api: EduApiClient,
    private val payment: FinRecentPayment,
    private val onOpen: (FinReceipt) -> Unit,
    private val errorState: MutableState<String?>,
    private val openingState: MutableState<String?>,
) {
    suspend fun open() {
        // For example, batchId "", recuId 0 and paiementId 17 sends ("", 0, 17), while batchId
        // "B1" sends ("B1", recuId, 0).
        api.finReceipt(
            payment.batchId,
            payment.recuId,
            // The payment id is only sent when neither a batch nor a receipt id is known.
            payment.paiementId.takeIf { payment.batchId.isBlank() && payment.recuId == 0 } ?: 0,
        )
            .onSuccess(onOpen)
            .onFailure { errorState.value = it.userFacingMessage() }
        // Runs after either outcome, so the opening marker does not stay set when the request
        // fails.
        openingState.value = null
    }
}
