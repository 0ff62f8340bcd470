/*
 * Shows the establishment's licence and subscription status loaded from the API, and runs
 * subscription actions, asking for confirmation before renewal is reactivated. The screen keeps
 * its state in remembered MutableState values and shares them with the content builder and with
 * act. Incrementing reloadKey re-runs the loading effect. act marks the screen busy, calls the
 * action, posts a notice whose Boolean flags an error, and on success increments reloadKey so the
 * status is fetched again.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SubscriptionState
import com.dortarel.edumanage.data.network.subscriptionAction
import com.dortarel.edumanage.data.network.subscriptionState
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativePage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.getKoin

/** libellé de la page native. */
const val SUBSCRIPTION_NATIVE = "Licence et abonnement"

/** date ISO (2026-06-09…) -> JJ/MM/AAAA. */
internal fun frDate(iso: String): String {
    // take(10) keeps only the date part, so "2026-06-09T10:00" splits into three parts and gives
    // "09/06/2026"; input that does not split into exactly three parts is returned unchanged.
    val p = iso.take(10).split('-')
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/**
 * Licence et abonnement : état de l'abonnement chargé depuis l'API,
 * avec confirmation avant la réactivation du renouvellement.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    /** ouvre une page web (libellé, url). */
    onOpenWeb: (label: String, url: String) -> Unit,
) {
    val koin = getKoin()
    // The client is resolved once from Koin's root scope and kept across recompositions.
    val eduApi = remember { koin.scopeRegistry.rootScope.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val sub = remember { mutableStateOf<SubscriptionState?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // A true second element marks the text as an error.
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) } // (texte, erreur)
    // Incrementing this counter is the only trigger for refetching the subscription state.
    val reloadKey = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val leaveEmail = remember { mutableStateOf("") }
    val leaveReason = remember { mutableStateOf("") }
    val confirmReactivate = remember { mutableStateOf(false) }

    // Runs on first composition and on every reloadKey change; on failure, sub keeps its previous
    // value while err is set.
    LaunchedEffect(reloadKey.value) {
        err.value = null
        eduApi.subscriptionState()
            .onSuccess { sub.value = it }
            .onFailure { err.value = it.userFacingMessage() }
    }

    NativePage(
        title = "Licence et abonnement",
        onBack = onBack,
        subtitle = "Licence de l'établissement et application Android",
        content = { with(SubscriptionScreenContent(err, reloadKey, sub, onOpenWeb, scope, eduApi, busy, notice, confirmReactivate, leaveEmail, leaveReason)) { Content() } }
    )

    // Dismissing or cancelling only closes the dialog; act runs only from the confirm button.
    if (confirmReactivate.value) {
        AlertDialog(
            onDismissRequest = { confirmReactivate.value = false },
            title = { Text("Réactiver le renouvellement ?") },
            text = { Text("Votre établissement sera de nouveau renouvelé automatiquement, comme le web.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReactivate.value = false
                    act(scope, busy, eduApi, notice, reloadKey, "reactivate")
                }) { Text("Réactiver") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReactivate.value = false }) { Text("Annuler") }
            },
        )
    }
}

internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    eduApi: EduApiClient,
    notice: MutableState<Pair<String, Boolean>?>,
    reloadKey: MutableState<Int>,
    action: String,
    email: String = "",
    reason: String = "",
) {
    // busy is set before launching and reset once either result branch has run.
    busy.value = true
    scope.launch {
        eduApi.subscriptionAction(action, email, reason)
            .onSuccess { r ->
                notice.value = (r.message.ifBlank { "Action effectuée." }) to !r.done
                // The reload happens only on success.
                reloadKey.value++
            }
            .onFailure { notice.value = it.userFacingMessage() to true }
        busy.value = false
    }
}
