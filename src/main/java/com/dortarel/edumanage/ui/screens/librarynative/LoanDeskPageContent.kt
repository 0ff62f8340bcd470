/*
 * Renders the loan desk page: summary metrics, dismissible and error notices, a step-by-step
 * new-loan form (member, then copy, then an optional duration), a quick-return scan card, and the
 * searchable loan list. Every piece of mutable state comes in as a MutableState holder. The class
 * reads these holders while composing and writes them from click handlers, so any change
 * recomposes the page. Each scan entry point first records a ScanTarget in scanTargetState and
 * then calls scan(), which is how a scanned code is tied to member lookup, copy lookup or a
 * return. Saving a loan runs lendLoanDeskItem in the supplied scope, and the list's row actions
 * only store a LoanAction in pendingState.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LoanDeskConfig
import com.dortarel.edumanage.data.network.LoanDeskItem
import com.dortarel.edumanage.data.network.LoanDeskLoan
import com.dortarel.edumanage.data.network.LoanDeskMember
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeInfoLine
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSearchField
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.NativeTextField
import com.dortarel.edumanage.ui.native_.NativeTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * overdue and shown are plain lists fixed when the instance is built, while the loansState holders
 * are read live during composition. The caller must therefore build a fresh instance whenever the
 * filtered or overdue lists change.
 */
internal class LoanDeskPageContent(
    private val overdue: List<LoanDeskLoan>,
    private val scan: () -> Unit,
    private val shown: List<LoanDeskLoan>,
    private val loansState: MutableState<List<LoanDeskLoan>>,
    private val unavailableState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val reloadTickState: MutableState<Int>,
    private val canWriteState: MutableState<Boolean>,
    private val memberState: MutableState<LoanDeskMember?>,
    private val memberQueryState: MutableState<String>,
    private val scanTargetState: MutableState<ScanTarget>,
    private val memberResultsState: MutableState<List<LoanDeskMember>>,
    private val configState: MutableState<LoanDeskConfig?>,
    private val dureeState: MutableState<Int?>,
    private val itemState: MutableState<LoanDeskItem?>,
    private val itemQueryState: MutableState<String>,
    private val itemResultsState: MutableState<List<LoanDeskItem>>,
    private val lendingState: MutableState<Boolean>,
    private val noticeState: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val listQueryState: MutableState<String>,
    private val tabState: MutableState<Int>,
    private val pendingState: MutableState<LoanAction?>,
) {
    /**
     * The caller passes its ColumnScope, and the body runs inside it through with(page), so the
     * page's children are laid out in the caller's column.
     */
    @Composable
    operator fun invoke(page: ColumnScope) {
        with(page) {
            // The total comes from loansState and the late count from overdue. The late metric is
            // green only when overdue is empty and pink otherwise, so for example 3 late loans
            // show "3" in pink.
            NativeMetrics(
                listOf(
                    NativeMetric("Prêts en cours", loansState.value.size.toString(), Icons.AutoMirrored.Rounded.MenuBook, NativePalette.blue),
                    NativeMetric("En retard", overdue.size.toString(), Icons.Rounded.WarningAmber, if (overdue.isEmpty()) NativePalette.green else NativePalette.pink)
                )
            )

            // Tapping the notice dismisses it.
            noticeState.value?.let { (msg, ok) ->
                Box(Modifier.clickable { noticeState.value = null }) { NativeNotice(msg, ok) }
            }
            // The error is hidden while a load is in progress, so it does not flash during a
            // retry. The `!!` relies on the non-null check in this same condition. Retry only
            // increments reloadTickState and does not load anything itself.
            if (unavailableState.value != null && !loadingState.value) {
                NativeNotice(unavailableState.value!!, error = true, onRetry = { reloadTickState.value++ })
            }

            // ── Desk (si rôle éligible) ──────────────────────────────────────
            if (canWriteState.value && unavailableState.value == null) {
                // The whole desk needs write permission and no unavailability error. Otherwise it
                // falls through to the read-only notice branch further down.
                NativeTitle("Nouveau prêt")
                NativeFormSection("1. Membre") {
                    val mem = memberState.value
                    if (mem != null) {
                        // Changing the member also clears config, duration and the picked copy,
                        // because those later steps belong to the member chosen before.
                        PickedCard(
                            title = mem.nom,
                            subtitle = "${mem.cb} · ${mem.categ}" +
                                    if (mem.detail.isBlank()) "" else " · ${mem.detail}",
                            badge = if (mem.peutPreter) "Peut emprunter" else "Ne peut pas emprunter",
                            ok = mem.peutPreter,
                            onChange = { memberState.value = null; configState.value = null; dureeState.value = null; itemState.value = null },
                        )
                    } else {
                        // Tapping anywhere on the card marks the next scan as a member card before
                        // opening the scanner. The text field only edits memberQueryState, and the
                        // matching results are read back from memberResultsState.
                        NativeCard(onClick = { scanTargetState.value = ScanTarget.MEMBER; scan() }) {
                            NativeTextField(memberQueryState.value, { memberQueryState.value = it },
                                "Matricule, nom ou classe", icon = Icons.Rounded.QrCodeScanner)
                            NativeInfoLine(Icons.Rounded.QrCodeScanner,
                                "Saisissez un identifiant ou ouvrez le lecteur QR carte membre.")
                            // "No member found" appears only for a non-empty query with no
                            // results. An empty query shows neither the message nor any rows.
                            if (memberResultsState.value.isEmpty() && memberQueryState.value.isNotEmpty()) {
                                Text("Aucun membre trouvé.",
                                    style = MaterialTheme.typography.bodySmall, color = NativePalette.muted)
                            }
                            for (result in memberResultsState.value) {
                                Row(
                                    Modifier.fillMaxWidth()
                                        .clickable {
                                            // Picking a search result resets the same dependent
                                            // state as the picked card's change action, so an old
                                            // config, duration or copy never carries over to a new
                                            // member.
                                            memberState.value = result
                                            configState.value = null
                                            dureeState.value = null
                                            itemState.value = null
                                        }
                                        .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    StatusBadge(result.categ, accent = NativePalette.cyan)
                                    Column(Modifier.weight(1f)) {
                                        Text(result.nom, fontWeight = FontWeight.Bold)
                                        Text("${result.cb} · ${result.detail.ifBlank { "—" }}",
                                            style = MaterialTheme.typography.bodySmall, color = NativePalette.muted)
                                    }
                                }
                            }
                        }
                    }
                }

                val mem = memberState.value
                // Step 2 and the save button appear only for a member who is allowed to borrow. A
                // blocked member is left with just the picked card and its red badge.
                if (mem != null && mem.peutPreter) {
                    NativeFormSection("2. Exemplaire") {
                        val item = itemState.value
                        if (item != null) {
                            // Changing the copy clears only itemState. The member, config and
                            // chosen duration are kept.
                            PickedCard(
                                title = item.titre,
                                subtitle = "${item.cote.ifBlank { "—" }} · ${item.cb}",
                                badge = if (!item.estPrete) "Disponible" else "Indisponible",
                                ok = !item.estPrete,
                                onChange = { itemState.value = null },
                            )
                        } else {
                            // This marks the next scan as a copy code, so the scanner result is
                            // routed to the copy lookup, not the member lookup.
                            NativeCard(onClick = { scanTargetState.value = ScanTarget.ITEM; scan() }) {
                                NativeTextField(itemQueryState.value, { itemQueryState.value = it },
                                    "Code-barres ou titre", icon = Icons.Rounded.QrCodeScanner)
                                NativeInfoLine(Icons.Rounded.QrCodeScanner,
                                    "Ouvrez le lecteur et placez le QR exemplaire dans le cadre.")
                                if (itemResultsState.value.isEmpty() && itemQueryState.value.isNotEmpty()) {
                                    Text("Aucun exemplaire trouvé.",
                                        style = MaterialTheme.typography.bodySmall, color = NativePalette.muted)
                                }
                                // Copies that are already lent are listed and can be picked as
                                // well. They are marked "Prêté" in orange here, and "Indisponible"
                                // on the picked card.
                                for (result in itemResultsState.value) {
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .clickable { itemState.value = result }
                                            .padding(vertical = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    ) {
                                        StatusBadge(if (!result.estPrete) "Libre" else "Prêté",
                                            accent = if (!result.estPrete) NativePalette.green else NativePalette.orange)
                                        Column(Modifier.weight(1f)) {
                                            Text(result.titre, fontWeight = FontWeight.Bold)
                                            Text("${result.cote.ifBlank { "—" }} · ${result.cb}",
                                                style = MaterialTheme.typography.bodySmall, color = NativePalette.muted)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // configState is cleared whenever the member changes. The duration step
                    // therefore stays hidden until a config is present again, and the config must
                    // allow the duration to be changed.
                    val config = configState.value
                    if (config != null && config.dureeModifiable) {
                        NativeFormSection("3. Durée du prêt") {
                            // The range runs to 30 days, or to the member's default if longer.
                            val maxDays = maxOf(30, mem.dureeDefaut)
                            // A null duration means the policy default, so the label shows
                            // mem.dureeDefaut until the slider is moved. For example, with a
                            // default of 14 and a range of 0 to 30, a member with a default of 45
                            // gets a range of 0 to 45.
                            Text("Durée actuelle : ${dureeState.value ?: mem.dureeDefaut} jour(s)",
                                fontWeight = FontWeight.Bold)
                            // 0 on the slider means "use the policy default" (stored as null), not a
                            // zero-day loan. `toInt()` truncates, so 6.7 becomes 6.
                            Slider(
                                value = (dureeState.value ?: 0).toFloat(),
                                onValueChange = { dureeState.value = it.toInt().takeIf { d -> d > 0 } },
                                valueRange = 0f..maxDays.toFloat(),
                            )
                            // Going back to the policy stores null, so the member's default is sent.
                            NativeButton(
                                "Rétablir la politique (${mem.dureeDefaut} j)",
                                onClick = { dureeState.value = null },
                                secondary = true,
                            )
                        }
                    }

                    // The button is enabled only once a copy is picked, and the handler also does
                    // nothing when itemState is null. lendingState is set before launching, so the
                    // label and busy state switch at once, ahead of the coroutine.
                    NativeButton(
                        title = if (lendingState.value) "Enregistrement…" else "Enregistrer le prêt",
                        onClick = {
                            itemState.value?.let { item ->
                                lendingState.value = true
                                scope.launch {
                                    // The helper receives the state holders themselves, not their
                                    // current values, so it can write the notice, clear the
                                    // selections, bump the reload counter and reset lendingState.
                                    // config is passed as it is and may be null.
                                    lendLoanDeskItem(api, mem, item, config, dureeState, noticeState,
                                        itemState, memberState, reloadTickState, lendingState)
                                }
                            }
                        },
                        icon = Icons.Rounded.CheckCircle,
                        enabled = itemState.value != null,
                        busy = lendingState.value,
                    )
                }

                // The return scan is reachable without choosing a member, and only the ScanTarget
                // differs from the other scan entry points.
                NativeCard(onClick = { scanTargetState.value = ScanTarget.RETURN; scan() }) {
                    NativeTitle("Retour rapide · prêt actif")
                }
            } else if (!canWriteState.value && !loadingState.value && unavailableState.value == null) {
                // The read-only notice waits for loading to finish and for the absence of errors.
                // While a load is running, a user without write permission sees neither the form
                // nor this notice.
                NativeNotice(
                    "Consultation seule : l'enregistrement des prêts est réservé au bibliothécaire et à l'administration.",
                    error = false,
                )
            }

            // ── Liste des prêts ─────────────────────────────────────────────
            if (unavailableState.value == null) {
                // The subtitle counts the filtered list, so it can be lower than the tab counts
                // when a search query is active.
                NativeTitle("Prêts", "${shown.size} affiché(s)")

                // The tab labels count all loans and all overdue loans, not the search results.
                // tabState holds the index into this list, so 0 means current loans and 1 means
                // overdue loans.
                val tabs = listOf("En cours (${loansState.value.size})", "En retard (${overdue.size})")
                NativeSegments(tabs, tabState.value, { tabState.value = it })

                NativeSearchField(
                    value = listQueryState.value,
                    onChange = { listQueryState.value = it },
                    placeholder = "Titre, membre, cote ou code-barres",
                )

                // The skeleton rows appear only on a load with nothing yet to show. On a reload
                // with existing loans, the old list stays visible instead of flashing to a
                // placeholder.
                if (loadingState.value && loansState.value.isEmpty()) NativeLoading(rows = 3)
                else if (shown.isEmpty()) NativeCard {
                    // emptyListMessage picks its wording from the current query and tab, so an
                    // empty search and an empty tab can read differently.
                    Text(emptyListMessage(listQueryState.value, tabState.value), color = NativePalette.muted)
                }
                else for (loan in shown) LoanCard(
                    loan = loan,
                    canWrite = canWriteState.value,
                    annulMax = configState.value?.annulation ?: false,
                    onReturn = { pendingState.value = LoanAction.Return(loan) },
                    onRenew = { pendingState.value = LoanAction.Renew(loan) },
                    onCancel = { pendingState.value = LoanAction.Cancel(loan) },
                )
            }
        }
    }

}
