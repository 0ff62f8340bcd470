/*
 * Records a student payment through the server in steps: pick a student, fill in the payment,
 * confirm it in a dialog, then see the receipt. There are no separate routes. Which view is drawn
 * depends on the state: a receipt when one is set, otherwise the student search when no student is
 * chosen, otherwise the payment form. Each of the first two branches returns early. Choosing a
 * student loads a payment context, keyed by matricule, that supplies the debt, the fees, the
 * payment methods, the default date and the write permission. PaymentSubmitButton sends the form
 * with a request key that is regenerated whenever any form field changes. A recent payment can
 * also be reopened from the search view, which shows its receipt without touching the form.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CurrencyExchange
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Numbers
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinFrais
import com.dortarel.edumanage.data.network.FinPaymentContext
import com.dortarel.edumanage.data.network.FinReceipt
import com.dortarel.edumanage.data.network.FinRecentPayment
import com.dortarel.edumanage.data.network.finPaymentContext
import com.dortarel.edumanage.data.network.finRecentPayments
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativeTitle
import java.util.UUID
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/**
 * Encaissement par le module finance du serveur : l'élève, la saisie, la confirmation, puis le
 * reçu ; les paiements récents rouvrent leur reçu. [onFallbackToOffline] passe à la saisie hors
 * ligne quand la situation de l'élève ne peut pas être chargée.
 */
@Composable
fun NativePaymentEntry(onBack: () -> Unit, onFallbackToOffline: () -> Unit) {
    val koin = getKoin()
    // Both dependencies are resolved once per entry into composition and then reused.
    val api = remember { koin.get<EduApiClient>() }
    val repo = remember { koin.get<DataRepository>() }
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // A null student selects the search view, and setting one moves to the form.
    val student = remember { mutableStateOf<Student?>(null) }
    val ctx = remember { mutableStateOf<FinPaymentContext?>(null) }
    val montant = remember { mutableStateOf("") }
    val frais = remember { mutableStateOf<FinFrais?>(null) }
    // In automatic mode frais stays null. Choosing a specific fee turns auto off.
    val auto = remember { mutableStateOf(true) }
    val devise = remember { mutableStateOf("USD") }
    // This starts empty and is filled with the first method from the payment context once it
    // loads.
    val methode = remember { mutableStateOf("") }
    val date = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // saveError holds form and submit messages. error holds failures from loading the context or
    // opening a recent receipt.
    val saveError = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // This holds the key of the recent payment being opened. While it is set, taps on other recent
    // payments are ignored.
    val opening = remember { mutableStateOf<String?>(null) }
    /** The receipt shown, and whether it comes from a payment just recorded. */
    val receipt = remember { mutableStateOf<Pair<FinReceipt, Boolean>?>(null) }
    // One key per form content: sending the same form again is recognised by the server.
    val requestKey = remember(
        student.value, auto.value, frais.value, devise.value, montant.value,
        methode.value, date.value, reference.value, notes.value,
    ) { UUID.randomUUID().toString() }

    // The boolean in the pair is true for a receipt of a payment just recorded and false for one
    // reopened from the recent list.
    val shown = receipt.value
    if (shown != null) {
        // Going back from the receipt only hides it; the student and form stay as they were.
        NativePage(title = "Reçu", onBack = { receipt.value = null }) {
            NativeCard { with(ReceiptCardContent(shown.first)) { Content() } }
            // For a fresh payment, this button clears the student and form so the search view
            // returns. Devise, methode and date are kept, although methode and date are
            // overwritten by the next context load. For a reopened receipt, it only closes the
            // receipt.
            TextButton(onClick = {
                receipt.value = null
                if (shown.second) {
                    student.value = null
                    ctx.value = null
                    montant.value = ""
                    frais.value = null
                    auto.value = true
                    reference.value = ""
                    notes.value = ""
                }
            }) { ReceiptPageTextButtonContent(shown.second)(this) }
        }
        // Returning here skips both the search view and the form while a receipt is shown.
        return
    }

    val selected = student.value
    if (selected == null) {
        // This list is remembered inside the branch, so it is dropped on leaving the search view
        // and fetched again on returning to it.
        val recent = remember { mutableStateOf<List<FinRecentPayment>>(emptyList()) }
        // A failure is ignored: the list stays empty and its title stays hidden.
        LaunchedEffect(Unit) { api.finRecentPayments(limit = 10).onSuccess { recent.value = it } }
        NativePage(title = "Encaissement", onBack = onBack, subtitle = "Choisir l'élève") {
            FinField(query.value, { query.value = it }, "Nom ou matricule de l'élève", Icons.Rounded.Search)
            // The search runs again only when the query text changes and keeps at most 30 matches.
            val results = remember(query.value) { repo.searchStudents(query.value).take(30) }
            results.forEach { st ->
                NativeListRow(st.fullName, "${st.matricule} · ${st.salle}", onClick = {
                    student.value = st
                    error.value = null
                })
            }
            // This can also still show an error from loading the context, because going back from
            // the form does not clear error.
            error.value?.let { NativeNotice(it, true) }
            if (recent.value.isNotEmpty()) NativeTitle("Paiements récents")
            recent.value.forEach { payment ->
                NativeListRow(
                    payment.eleve,
                    listOfNotNull(payment.numero.takeIf { it.isNotBlank() }, finDate(payment.date)).joinToString(" · "),
                    value = "${finMoney(payment.totalUsd)} $",
                    onClick = {
                        if (opening.value == null) {
                            // The key is set before the coroutine starts, so repeated taps while
                            // the receipt loads do nothing.
                            opening.value = payment.key
                            scope.launch {
                                // The opening state is handed to the action. A receipt it opens is
                                // marked false, so its button will not reset the form.
                                RecentPaymentOpenAction(api, payment, { receipt.value = it to false }, error, opening).open()
                            }
                        }
                    },
                )
            }
        }
        return
    }

    // Because the effect is keyed by matricule, picking another student restarts the load. Every
    // successful load overwrites the date and method with the server's defaults, and the method
    // becomes "" when the list is empty.
    LaunchedEffect(selected.matricule) {
        api.finPaymentContext(selected.matricule)
            .onSuccess { c ->
                ctx.value = c
                date.value = c.date
                methode.value = c.methodes.firstOrNull()?.code.orEmpty()
                error.value = null
            }
            .onFailure { error.value = it.userFacingMessage() }
    }
    val c = ctx.value
    // Unparsable or empty input counts as zero: "12.5" gives 12.5, while "" or "abc" gives 0.0,
    // which the button's check then rejects.
    val amount = montant.value.toDoubleOrNull() ?: 0.0
    // Going back clears the student and context but keeps the amount, fee choice, reference and
    // notes.
    NativePage(title = "Encaissement", onBack = { student.value = null; ctx.value = null }, subtitle = "Détail du paiement") {
        NativeCard { with(PaymentFormColumnContent(selected, ctx, student, montant, frais, saveError)) { Content() } }
        error.value?.let {
            NativeNotice(it, true)
            // Offline entry is offered only while an error is shown.
            NativeButton("Saisir hors ligne", onFallbackToOffline, secondary = true)
        }
        // The form fields stay hidden until the context arrives. The spinner shows only if no
        // error has been set.
        if (c == null) {
            if (error.value == null) NativeLoading(lines = 3)
            return@NativePage
        }
        // The remaining debt is always shown in dollars with cents, whatever devise is chosen.
        NativeNotice("Reste à payer : ${finMoney(c.situation.detteTotale)} $")
        // Users without write permission see the debt and this notice, but no fields and no submit
        // button.
        if (!c.canWrite) {
            NativeNotice("Vous ne pouvez pas enregistrer de paiement.", warning = true)
            return@NativePage
        }
        NativeTitle("Type de frais")
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing automatic mode also clears any selected fee.
            EduChip("Répartition automatique", auto.value, { auto.value = true; frais.value = null })
            // Only fees marked selectionnable get a chip. A chip is highlighted only when
            // automatic mode is off and its id matches the chosen fee.
            c.frais.filter { it.selectionnable }.forEach { f ->
                EduChip("${f.nom} · ${finMoney(f.restant)} ${f.devise}", !auto.value && frais.value?.id == f.id, {
                    auto.value = false
                    frais.value = f
                })
            }
        }
        FinField(montant.value, { montant.value = it.replace(',', '.') }, "Montant", Icons.Rounded.Payments, keyboardType = KeyboardType.Decimal)
        FinPicker("Devise", devise.value, listOf("USD" to "USD", "FC" to "FC"), { devise.value = it }, Icons.Rounded.CurrencyExchange)
        FinPicker("Mode de paiement", methode.value, c.methodes.map { it.code to it.label }, { methode.value = it }, Icons.Rounded.Payments)
        // Input is cut to 10 characters; the date is not checked against AAAA-MM-JJ here.
        FinField(date.value, { date.value = it.take(10) }, "Date (AAAA-MM-JJ)", Icons.Rounded.CalendarMonth)
        FinField(reference.value, { reference.value = it }, "Référence", Icons.Rounded.Numbers)
        FinField(notes.value, { notes.value = it }, "Notes", Icons.Rounded.EditNote)
        saveError.value?.let { NativeNotice(it, true) }
        // The label shows the parsed amount. The only check before confirming is amount > 0; the
        // other fields go to the server as entered.
        NativeButton("Encaisser ${finMoney(amount)} ${devise.value}", {
            if (amount > 0) confirm.value = true else saveError.value = "Saisissez un montant supérieur à zéro."
        }, loading = saving.value)
    }
    // The dialog is drawn only while a context is loaded, so clearing the context also hides it.
    if (confirm.value && c != null) {
        // Confirming hands everything to PaymentSubmitButton, which receives the shared state
        // holders. A successful payment shows its receipt marked true.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                PaymentSubmitButton(
                    scope, api, c, amount, requestKey, { receipt.value = it to true },
                    confirm, saving, saveError, auto, frais, devise, methode, date, reference, notes,
                )
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Annuler") } },
            title = { Text("Confirmer le paiement") },
            text = { Text("${finMoney(amount)} ${devise.value} pour ${c.eleve.nom.ifBlank { selected.fullName }}") },
        )
    }
}
