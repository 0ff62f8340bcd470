/*
 * Renders a confirm button that records a payment built from caller-owned Compose states and
 * reports the outcome back through those states. On click it closes the confirmation, uses
 * savingState to refuse a second submission while one is running, clears the previous error, then
 * launches a coroutine that sends a FinPaymentInput through finRecordPayment. A payment with a
 * receipt goes to onRecorded, and every other outcome becomes text in saveErrorState.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinFrais
import com.dortarel.edumanage.data.network.FinPaymentContext
import com.dortarel.edumanage.data.network.FinPaymentInput
import com.dortarel.edumanage.data.network.FinReceipt
import com.dortarel.edumanage.data.network.finRecordPayment
import com.dortarel.edumanage.data.network.userFacingMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All MutableState parameters are read or written here and shown by the caller. requestKey is sent
 * unchanged on every click, so repeated attempts for the same entry carry the same key.
 */
@Composable
internal fun PaymentSubmitButton(
    scope: CoroutineScope,
    api: EduApiClient,
    c: FinPaymentContext,
    amount: Double,
    requestKey: String,
    onRecorded: (FinReceipt) -> Unit,
    confirmState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    saveErrorState: MutableState<String?>,
    autoState: MutableState<Boolean>,
    fraisState: MutableState<FinFrais?>,
    deviseState: MutableState<String>,
    methodeState: MutableState<String>,
    dateState: MutableState<String>,
    referenceState: MutableState<String>,
    notesState: MutableState<String>,
) {
    // confirmState is cleared before the saving check, so a click during a running save still
    // closes the confirmation but starts no second request.
    TextButton(
        onClick = {
            confirmState.value = false
            if (savingState.value) return@TextButton
            savingState.value = true
            saveErrorState.value = null
            scope.launch {
                try {
                    // State values are read when the coroutine runs. In manual mode with no fee
                    // selected, fraisState is null and fraisId also falls back to 0. Reference and
                    // notes are trimmed, so an input of "  R12 " is sent as "R12".
                    val result = api.finRecordPayment(
                        FinPaymentInput(
                            matricule = c.eleve.matricule,
                            auto = autoState.value,
                            // 0 : répartition automatique, aucun frais ciblé
                            fraisId = if (autoState.value) 0
                                else fraisState.value?.id ?: 0,
                            devise = deviseState.value,
                            montant = amount,
                            methode = methodeState.value,
                            date = dateState.value,
                            reference = referenceState.value.trim(),
                            notes = notesState.value.trim(),
                            requestKey = requestKey,
                        )
                    )
                    result.onSuccess { payment ->
                        val receipt = payment.receipt
                        // Both success true with a null receipt and success false lead to the
                        // error branch, never to onRecorded.
                        if (payment.success && receipt != null) {
                            onRecorded(receipt)
                        } else {
                            // Réponse sans succès ni reçu : l'erreur est affichée plutôt que
                            // d'être traitée comme une réussite.
                            val message = payment.message
                            saveErrorState.value =
                                if (message.isBlank()) "Le paiement n'a pas pu être validé. " +
                                    "Consultez les paiements récents."
                                else message
                        }
                    }
                    // ApiHttpException failures show their userFacingMessage. Any other failure
                    // shows a warning that the payment may or may not have been recorded.
                    result.onFailure { failure ->
                        saveErrorState.value =
                            if (failure is ApiHttpException) failure.userFacingMessage()
                            else "Résultat incertain (connexion interrompue). Consultez les " +
                                "paiements récents ; renvoyer cette même saisie ne crée pas de doublon."
                    }
                } finally {
                    // Réactive le bouton dans tous les cas, y compris en cas d'annulation.
                    savingState.value = false
                }
            }
        },
        content = { Text("Confirmer", fontWeight = FontWeight.Bold) },
    )
}
