/*
 * Runs the library loan desk: it loads the current loans, lets staff pick a member and a copy by
 * search or QR scan, and confirms return, renew or cancel actions in a dialog. LoanDeskScreen
 * keeps all state in remembered MutableState values and hands them to LoanDeskPageContent and
 * LoanDeskRowActions. Any successful action increments reloadTick, which is how the loan list is
 * fetched again. startScan must set the scan target before it opens the scanner, because the scan
 * callback reads that target to decide whether a code is a return, a member or a copy. PickedCard
 * and LoanCard draw the chosen member or copy and each loan, in green or pink by status.
 */
package com.dortarel.edumanage.ui.screens.librarynative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LoanDeskConfig
import com.dortarel.edumanage.data.network.LoanDeskItem
import com.dortarel.edumanage.data.network.LoanDeskLoan
import com.dortarel.edumanage.data.network.LoanDeskMember
import com.dortarel.edumanage.data.network.loanDeskConfig
import com.dortarel.edumanage.data.network.loanDeskLoans
import com.dortarel.edumanage.data.network.loanDeskReturnByCode
import com.dortarel.edumanage.data.network.loanDeskScan
import com.dortarel.edumanage.data.network.loanDeskSearchItems
import com.dortarel.edumanage.data.network.loanDeskSearchMembers
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.qr.rememberQrScanner
import com.dortarel.edumanage.ui.screens.frDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.getKoin

/** Days added by "Prolonger". */
private const val RENEW_DAYS = 14

/** Loan desk (`/library/loans.php`): new loan (member, copy, duration), quick return by scan, current and overdue loans. */
@Composable
fun LoanDeskScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Resolved from Koin once and kept across recompositions.
    val api = remember { koin.get<EduApiClient>() }
    val scope = rememberCoroutineScope()
    val loans = remember { mutableStateOf(emptyList<LoanDeskLoan>()) }
    val unavailable = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // A counter that only keys the loading effect below; incrementing it reruns the fetch.
    val reloadTick = remember { mutableStateOf(0) }
    val canWrite = remember { mutableStateOf(false) }
    val member = remember { mutableStateOf<LoanDeskMember?>(null) }
    val memberQuery = remember { mutableStateOf("") }
    val scanTarget = remember { mutableStateOf(ScanTarget.ANY) }
    val memberResults = remember { mutableStateOf(emptyList<LoanDeskMember>()) }
    val config = remember { mutableStateOf<LoanDeskConfig?>(null) }
    // Reset to null whenever a scanned member replaces the current one.
    val duree = remember { mutableStateOf<Int?>(null) }
    val item = remember { mutableStateOf<LoanDeskItem?>(null) }
    val itemQuery = remember { mutableStateOf("") }
    val itemResults = remember { mutableStateOf(emptyList<LoanDeskItem>()) }
    val lending = remember { mutableStateOf(false) }
    // Pairs a message with an error flag; true marks the message as a failure.
    val notice = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val listQuery = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(0) }
    // When non-null, this is the loan action awaiting confirmation, and the dialog at the end of
    // this function is shown.
    val pending = remember { mutableStateOf<LoanAction?>(null) }
    // True while a confirmed action runs; the dialog cannot be dismissed meanwhile.
    val acting = remember { mutableStateOf(false) }

    // Runs on first composition and again on each reloadTick change. A library reported
    // unavailable with a blank message gets a default text. A failed call only sets the
    // unavailable message and leaves the previous loans and canWrite as they were.
    LaunchedEffect(reloadTick.value) {
        loading.value = true
        api.loanDeskLoans(retards = false).onSuccess { list ->
            unavailable.value = if (list.available) null else list.message.ifBlank { "Bibliothèque indisponible." }
            loans.value = list.loans
            canWrite.value = list.canWrite
        }.onFailure { unavailable.value = it.userFacingMessage() }
        loading.value = false
    }
    // Cleared when another member is picked, then read again.
    LaunchedEffect(config.value) { if (config.value == null) config.value = api.loanDeskConfig().getOrNull() }
    // Debounced search: each keystroke restarts the effect and cancels the pending delay, so a
    // request goes out only after 300 ms without change. A blank query clears the results without
    // a request, and a failed search yields an empty list.
    LaunchedEffect(memberQuery.value) {
        delay(300)
        val q = memberQuery.value.trim()
        memberResults.value = if (q.isEmpty()) emptyList() else api.loanDeskSearchMembers(q).getOrDefault(emptyList())
    }
    // Same debounce and empty-query rules as the member search, for copies.
    LaunchedEffect(itemQuery.value) {
        delay(300)
        val q = itemQuery.value.trim()
        itemResults.value = if (q.isEmpty()) emptyList() else api.loanDeskSearchItems(q).getOrDefault(emptyList())
    }

    val scan = rememberQrScanner(
        onResult = { code ->
            scope.launch {
                // With the RETURN target the code is sent as a return. Any other target resolves
                // it as a member, a copy or both.
                if (scanTarget.value == ScanTarget.RETURN) {
                    api.loanDeskReturnByCode(code).onSuccess { r ->
                        notice.value = r.msg.ifBlank { if (r.ok) "Retour enregistré." else "Retour refusé." } to !r.ok
                        // Only a successful return reloads the list.
                        if (r.ok) reloadTick.value++
                    }.onFailure { notice.value = it.userFacingMessage() to true }
                } else {
                    api.loanDeskScan(code).onSuccess { s ->
                        s.member?.takeIf { scanTarget.value != ScanTarget.ITEM }?.let {
                            // Clears config, duration and copy, so a copy chosen for the previous
                            // member is not lent to the new one; the null config makes the config
                            // effect fetch again.
                            member.value = it; config.value = null; duree.value = null; item.value = null
                        }
                        // With ScanTarget.ANY, one code can set both a member and a copy.
                        s.item?.takeIf { scanTarget.value != ScanTarget.MEMBER }?.let { item.value = it }
                        // Reported only when the server returned neither; a result dropped because
                        // of the scan target produces no notice.
                        if (s.member == null && s.item == null) notice.value = "Code non reconnu." to true
                    }.onFailure { notice.value = it.userFacingMessage() to true }
                }
            }
        },
        onError = { notice.value = it to true },
    )

    val overdue = loans.value.filter { it.joursRetard > 0 }
    // Tab 1 shows overdue loans, any other tab shows all. The trimmed, lowercased query is matched
    // as a substring of title, member, cote or cb, so " ABC " matches a title containing "abc".
    val q = listQuery.value.trim().lowercase()
    val shown = (if (tab.value == 1) overdue else loans.value).filter { l ->
        q.isEmpty() || listOf(l.titre, l.membre, l.cote, l.cb).any { it.lowercase().contains(q) }
    }

    NativePage(
        title = LOAN_DESK_LABEL,
        onBack = onBack,
        subtitle = "Bibliothèque",
        actions = { with(LoanDeskRowActions(scan, scanTarget, reloadTick)) { invoke() } },
    ) {
        // The result is invoked with the page's receiver so the content draws inside NativePage.
        LoanDeskPageContent(
            overdue, scan, shown, loans, unavailable, loading, reloadTick, canWrite, member, memberQuery,
            scanTarget, memberResults, config, duree, item, itemQuery, itemResults, lending, notice, scope, api,
            listQuery, tab, pending,
        )(this)
    }

    // Dismissing is ignored while acting, so a running action keeps its dialog.
    pending.value?.let { action ->
        AlertDialog(
            onDismissRequest = { if (!acting.value) pending.value = null },
            title = {
                Text(
                    when (action) {
                        is LoanAction.Return -> "Enregistrer le retour ?"
                        is LoanAction.Renew -> "Prolonger de $RENEW_DAYS jours ?"
                        is LoanAction.Cancel -> "Annuler le prêt ?"
                    },
                )
            },
            text = { Text(listOf(action.loan.titre, action.loan.membre).filter { it.isNotBlank() }.joinToString(" · ")) },
            confirmButton = {
                LoanDeskActionButton(
                    action, api, action.loan, RENEW_DAYS, acting.value, scope,
                    onActingChange = { acting.value = it },
                    onNotice = { notice.value = it },
                    onReload = { reloadTick.value++ },
                    onPending = { pending.value = it },
                )
            },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Fermer") } },
        )
    }
}

/** Points the next scan at [target], then opens the scanner. */
internal fun startScan(scan: () -> Unit, scanTargetState: MutableState<ScanTarget>, target: ScanTarget) {
    // Must precede scan(): the result callback reads the target.
    scanTargetState.value = target
    scan()
}

@Composable
internal fun StatusBadge(text: String, accent: Color) = NativeChip(text, accent)

/** The chosen member or copy, with its status and a "Changer" action. */
@Composable
internal fun PickedCard(title: String, subtitle: String, badge: String, ok: Boolean, onChange: () -> Unit) {
    // Green marks an acceptable pick, pink a blocked one.
    val accent = if (ok) NativePalette.green else NativePalette.pink
    NativeCard(accent = accent) {
        Text(title, color = NativePalette.text, fontWeight = FontWeight.Bold)
        Text(subtitle, color = NativePalette.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(badge, accent)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onChange) { Text("Changer") }
        }
    }
}

/** One loan of the list; the actions show for those who may write, "Annuler" when the desk allows it. */
@Composable
internal fun LoanCard(
    loan: LoanDeskLoan,
    canWrite: Boolean,
    annulMax: Boolean,
    onReturn: () -> Unit,
    onRenew: () -> Unit,
    onCancel: () -> Unit,
) {
    val late = loan.joursRetard > 0
    // Late loans get a pink accent; the others use the card's default.
    NativeCard(accent = if (late) NativePalette.pink else null) {
        NativeListRow(
            title = loan.titre.ifBlank { "Ouvrage" },
            subtitle = listOf(loan.membre, loan.cote, loan.cb).filter { it.isNotBlank() }.joinToString(" · "),
            icon = Icons.AutoMirrored.Rounded.MenuBook,
            badge = {
                StatusBadge(
                    when {
                        // Lateness wins over the return date: a loan 3 days late shows "3 j de
                        // retard" even when retour is set. A blank retour shows "Sans retour".
                        late -> "${loan.joursRetard} j de retard"
                        loan.retour.isBlank() -> "Sans retour"
                        else -> "Retour ${frDate(loan.retour)}"
                    },
                    if (late) NativePalette.pink else NativePalette.green,
                )
            },
        )
        // The action buttons need write access, and Annuler also needs annulMax.
        if (canWrite) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeButton("Retour", onReturn, modifier = Modifier.weight(1f))
            NativeButton("Prolonger", onRenew, modifier = Modifier.weight(1f), secondary = true)
            if (annulMax) NativeButton("Annuler", onCancel, modifier = Modifier.weight(1f), secondary = true, color = NativePalette.Pink)
        }
    }
}
