/*
 * Shows the payment entry screen. It first probes the server's finance module, then shows either
 * the server-backed entry or an offline entry that records payments through the local repository.
 * The offline flow has three steps, and the step is derived from two state values: the chosen
 * student and the built receipt. Once a payment is recorded, its local id is looked up on every
 * sync revision, so the receipt can switch from provisional to confirmed while it is on screen.
 * The remaining functions are pure presentation helpers, a receipt text builder and a money
 * formatter that the flow uses for labels and the receipt.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinanceStudentResponse
import com.dortarel.edumanage.data.network.finRecentPayments
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.Fee
import com.dortarel.edumanage.data.repository.Student
import com.dortarel.edumanage.data.sync.OperationStatus
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.platform.ShareHelper
import com.dortarel.edumanage.ui.components.EduBanner
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduChip
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduPrimaryButton
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSearchField
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.EduStatusPill
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.components.StaggeredColumn
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.screens.finance.NativePaymentEntry
import com.dortarel.edumanage.ui.theme.EduColors

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.getKoin

/**
 * Each pair is the method key passed to recordPayment and the chip label. The receipt prints the
 * key, not the label, and "especes" is the initial choice in OfflinePaymentEntry.
 */
private val METHODES = listOf("especes" to "Espèces", "mobile_money" to "Mobile Money", "virement" to "Virement", "carte" to "Carte", "cheque" to "Chèque")

@Composable
fun PaymentEntryScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    // Null means the probe has not answered yet. True selects native entry. False means the server
    // answered HTTP 404.
    var nativeApi by remember { mutableStateOf<Boolean?>(null) }
    var forceOffline by remember { mutableStateOf(false) }

    // Sonde le module finance du serveur : seul un 404 fait basculer sur la saisie hors ligne.
    LaunchedEffect(Unit) {
        // The result is written once, because the effect is keyed on Unit. A non-HTTP failure such
        // as a timeout, or any status other than 404, still yields true and keeps the native
        // screen.
        nativeApi = api.finRecentPayments(limit = 10).fold(
            onSuccess = { true },
            onFailure = { err -> !(err is ApiHttpException && err.statusCode == 404) },
        )
    }

    when {
        nativeApi == false -> OfflinePaymentEntry(onBack = onBack)
        forceOffline -> OfflinePaymentEntry(onBack = { forceOffline = false })
        nativeApi == true -> NativePaymentEntry(onBack = onBack, onFallbackToOffline = { forceOffline = true })
        else -> NativePage("Paiements", onBack = onBack) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
            ) { CircularProgressIndicator(color = EduColors.amber) }
        }
    }
}

@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod") // Un seul écran d'encaissement mono-tâche (recherche élève → champs de saisie → reçu)
private fun OfflinePaymentEntry(onBack: () -> Unit) {
    val koin = getKoin()
    val repo = remember { koin.get<DataRepository>() }
    val api = remember { koin.get<EduApiClient>() }
    val sync = remember { koin.get<SyncEngine>() }
    val share = remember { koin.get<ShareHelper>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // The config is loaded once and can be null. The receipt then starts with an empty school
    // name.
    val school = remember { koin.get<ConfigStore>().load() }
    val scope = rememberCoroutineScope()
    // The date is computed once per screen instance and zero-padded to year-month-day. For
    // example, month 3 and day 7 give "-03-07" at the end. It does not change if the screen stays
    // open past midnight.
    val date = remember {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            .let { "${it.year}-${it.monthNumber.toString().padStart(2, '0')}-${it.dayOfMonth.toString().padStart(2, '0')}" }
    }

    // The fee list is read once per screen instance. Both the default fee and the empty-state
    // check below rely on this snapshot.
    val fees = remember { repo.fees() }
    var query by remember { mutableStateOf("") }
    var student by remember { mutableStateOf<Student?>(null) }
    var fee by remember { mutableStateOf<Fee?>(fees.firstOrNull()) }
    // The amount is prefilled with the first fee's amount as formatted by fmtMoney. It is empty
    // when there are no fees.
    var montant by remember { mutableStateOf(fees.firstOrNull()?.let { fmtMoney(it.montant) } ?: "") }
    var methode by remember { mutableStateOf("especes") }
    var trimestre by remember { mutableStateOf("1") }
    var receipt by remember { mutableStateOf<String?>(null) }
    // This is the device-side id returned by recordPayment. It is set even when the call also
    // reports an error.
    var paymentId by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    val syncState by sync.state.collectAsState()
    // Recalculé à chaque révision de la synchronisation pour suivre la confirmation serveur.
    val paymentStatus: OperationStatus? = remember(paymentId, syncState.revision) {
        paymentId?.let { sync.operationStatus(it) }
    }

    val step = when {
        receipt != null -> 3
        student != null -> 2
        else -> 1
    }
    val subtitle = when (step) {
        1 -> "Étape 1 · Choisir l'élève"
        2 -> "Étape 2 · Détail du paiement"
        else -> "Paiement enregistré"
    }

    EduScreenScaffold(
        "Encaissement",
        {
            // Back undoes one step at a time. From the receipt, it clears receipt, student and
            // amount but keeps the search query and the chosen fee. From step 2, it returns to the
            // search. From step 1, it leaves the screen.
            if (receipt != null) {
                receipt = null
                student = null
                montant = ""
            } else if (student != null) {
                student = null
            } else {
                onBack()
            }
        },
        subtitle,
    ) {
        // Copying into a local val allows a smart cast of the delegated state.
        val current = receipt
        if (current != null) {
            // The school reference line appears only when the status exists and is confirmed.
            // Without a status, the label falls back to the device-only wording.
            val confirmed = paymentStatus?.confirmed == true
            val status = paymentStatus
            // The text is rebuilt on each recomposition. This is why sharing sends the latest
            // status and references, not those shown when the payment was saved.
            val text = StringBuilder().apply {
                append(current)
                append('\n')
                append("Référence appareil : ${paymentId ?: ""}").append('\n')
                if (confirmed) {
                    append("Référence école : ${status?.serverId}").append('\n')
                }
                append("Statut : ${status?.label ?: "Enregistré sur cet appareil"}")
            }.toString()
            FadeInUp { ReceiptSuccess(text, confirmed) }
            FadeInUp(80) {
                EduPrimaryButton("Partager le reçu", onClick = { share.shareText(text) })
            }
            FadeInUp(110) {
                // Unlike the back arrow, this also clears the search query, so the next payment
                // starts from an empty search.
                EduPrimaryButton("Nouveau paiement", onClick = {
                    receipt = null
                    student = null
                    montant = ""
                    query = ""
                })
            }
            return@EduScreenScaffold
        }

        // Without synced fees, neither the search nor the entry form is reachable.
        if (fees.isEmpty()) {
            EduEmptyState(
                "Aucun frais synchronisé",
                "Synchronisez depuis l'accueil pour charger la structure des frais de l'école.",
                Icons.Outlined.Payments,
            )
            return@EduScreenScaffold
        }

        val selected = student
        if (selected == null) {
            EduSearchField(query, { query = it }, placeholder = "Nom ou matricule de l'élève")
            // The search runs again only when the query changes, and at most 30 matches are kept.
            val results = remember(query) { repo.searchStudents(query).take(30) }
            if (results.isEmpty()) {
                EduEmptyState(
                    "Aucun élève trouvé",
                    "Vérifiez l'orthographe ou synchronisez pour charger les élèves.",
                    Icons.Outlined.Payments,
                )
            } else {
                EduSectionTitle("Élèves", trailing = results.size.toString())
                StaggeredColumn(results, staggerMs = 30, maxStaggered = 8) { st ->
                    EduCard(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Choosing a student moves to step 2 and drops any error left from an
                            // earlier attempt.
                            student = st
                            errorMsg = null
                        },
                        contentPadding = PaddingValues(14.dp),
                    ) {
                        Text(
                            st.fullName,
                            color = EduColors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text("${st.matricule} · ${st.salle}", color = EduColors.textSecondary, fontSize = 12.sp)
                    }
                }
            }
            return@EduScreenScaffold
        }

        // Both values are keyed on the matricule. Picking another student discards the previous
        // balances and server summary, then fetches them again.
        val balances = remember(selected.matricule) { repo.feeBalances(selected.matricule) }
        var summary by remember(selected.matricule) { mutableStateOf<FinanceStudentResponse?>(null) }
        LaunchedEffect(selected.matricule) {
            // A failed request leaves summary at null, which switches the banner below to the
            // local balances.
            summary = api.financeStudent(selected.matricule).getOrNull()
        }

        // Input that does not parse counts as zero, which disables the button. For example, "12,5"
        // with a comma gives 0.0, while "12.5" gives 12.5.
        val amount = montant.toDoubleOrNull() ?: 0.0
        FadeInUp { AmountHero(selected, amount, fee?.devise ?: "", fee?.nom ?: "") }

        val remote = summary
        // Remaining totals of 0.009 or less count as settled, so 0.005 shows no banner. When a
        // server summary exists, local balances are never consulted, even if one is unsettled
        // there.
        if (remote != null && remote.totalRestant > 0.009) {
            FadeInUp(50) {
                EduBanner("Reste à payer : ${fmtMoney(remote.totalRestant)}", color = EduColors.amber)
            }
        } else if (remote == null) {
            // Sans résumé serveur, on signale le premier frais non soldé connu localement.
            balances.firstOrNull { !it.solde }?.let {
                FadeInUp(50) {
                    EduBanner("Cet élève a des frais non soldés.", color = EduColors.amber)
                }
            }
        }

        FadeInUp(80) { EduSectionTitle("Type de frais") }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(fees) { f ->
                EduChip(f.nom, fee == f, {
                    fee = f
                    // Picking a fee overwrites whatever amount was typed with that fee's own
                    // amount.
                    montant = fmtMoney(f.montant)
                }, EduColors.teal)
            }
        }
        FadeInUp(110) {
            OutlinedTextField(
                value = montant,
                onValueChange = {
                    montant = it
                    errorMsg = null
                },
                label = { Text("Montant (${fee?.devise ?: ""})") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        FadeInUp(140) { EduSectionTitle("Mode de paiement") }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(METHODES) { (key, label) ->
                EduChip(label, methode == key, { methode = key }, EduColors.teal)
            }
        }
        FadeInUp(170) { EduSectionTitle("Trimestre") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The term is kept as the string "1", "2" or "3" and passed to recordPayment and the
            // receipt as is.
            for (t in listOf("1", "2", "3")) {
                EduChip("Trimestre $t", t == trimestre, { trimestre = t }, EduColors.teal)
            }
        }
        errorMsg?.let { EduBanner(it, color = EduColors.red) }
        Spacer(Modifier.height(4.dp))

        // For an amount of 15000.0, the label reads "Encaisser 15000" followed by the fee
        // currency.
        val label = if (saving) "Enregistrement…" else "Encaisser ${fmtMoney(amount)} ${fee?.devise ?: ""}"
        EduPrimaryButton(
            label,
            onClick = {
                val f = fee ?: return@EduPrimaryButton
                if (saving) return@EduPrimaryButton
                if (amount.isFinite() && amount > 0.0) {
                    saving = true
                    errorMsg = null
                    // The coroutine runs in the composition's scope and is cancelled if the screen
                    // leaves composition before recordPayment returns.
                    scope.launch {
                        val res = repo.recordPayment(
                            studentMatricule = selected.matricule, feeId = f.id, amount = amount,
                            method = methode, date = date, term = trimestre,
                        )
                        paymentId = res.paymentId
                        // A non-null error is shown in the red banner above the button, and no
                        // receipt is built.
                        errorMsg = res.error
                        // The receipt uses the student, fee, amount, method and term as they were
                        // at tap time. It is built only when res.error is null.
                        if (res.error == null) {
                            // The school name gets its first character upper-cased. For example,
                            // "lycée x" becomes "Lycée x".
                            receipt = buildReceipt(
                                school?.ecoleNom.orEmpty().replaceFirstChar { it.uppercase() }, selected, f,
                                amount, methode, trimestre, date, prefs.userName.orEmpty(),
                            )
                        }
                        // saving is cleared on both outcomes, which re-enables the button after an
                        // error.
                        saving = false
                    }
                } else {
                    errorMsg = "Saisissez un montant supérieur à zéro."
                }
            },
            enabled = fee != null && amount.isFinite() && amount > 0.0 && !saving,
            loading = saving,
            icon = Icons.AutoMirrored.Filled.ReceiptLong,
        )
    }
}

@Composable
private fun AmountHero(student: Student, amount: Double, devise: String, subtitle: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(EduColors.navyDeep, EduColors.navy, EduColors.amber)))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            student.fullName,
            color = EduColors.onAccent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            "${student.matricule} · ${student.salle}",
            color = EduColors.onAccent.copy(alpha = 0.75f),
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(2.dp))
        Text("Montant à encaisser", color = EduColors.onAccent.copy(alpha = 0.78f), fontSize = 11.sp)
        Text(
            "${fmtMoney(amount)} $devise",
            color = EduColors.onAccent,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
        )
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = EduColors.onAccent.copy(alpha = 0.8f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun ReceiptSuccess(receipt: String, confirmed: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(78.dp).clip(CircleShape).background(EduColors.greenSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.CheckCircle, null, Modifier.size(40.dp), EduColors.green)
        }
        Text(
            "Paiement enregistré",
            color = EduColors.textPrimary,
            fontSize = 19.sp,
            fontWeight = FontWeight.Black,
        )
        EduCard(contentPadding = PaddingValues(16.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.ReceiptLong, null, Modifier.size(18.dp), EduColors.green)
                Text("Reçu", color = EduColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                EduStatusPill(
                    if (confirmed) "Confirmé" else "Provisoire",
                    if (confirmed) EduColors.green else EduColors.amber,
                )
            }
            Text(receipt, color = EduColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * The labels are padded to a common width so the values line up in monospaced text. The cashier
 * line is left out when the user name is blank. The text ends with a separator followed by a
 * newline, so the caller appends the references on fresh lines.
 */
private fun buildReceipt(
    schoolName: String,
    student: Student,
    fee: Fee,
    amount: Double,
    methode: String,
    trimestre: String,
    date: String,
    caissier: String,
): String {
    val builder = StringBuilder()
    builder.append(schoolName).append("\nENREGISTREMENT DE PAIEMENT\n--------------------------------\n")
    builder.append("Élève      : ${student.fullName}").append('\n')
    builder.append("Matricule  : ${student.matricule}").append('\n')
    builder.append("Classe     : ${student.salle}").append('\n')
    builder.append("Frais      : ${fee.nom}").append('\n')
    builder.append("Montant    : ${fmtMoney(amount)} ${fee.devise}").append('\n')
    builder.append("Mode       : $methode").append('\n')
    builder.append("Trimestre  : $trimestre").append('\n')
    builder.append("Date       : $date").append('\n')
    if (caissier.isNotBlank()) {
        builder.append("Encaissé par: $caissier").append('\n')
    }
    return builder.append("--------------------------------\n").toString()
}

/** Montant arrondi au centime, sans décimales lorsqu'il est entier. */
private fun fmtMoney(v: Double): String {
    // Math.round returns a Long, so the division gives a value rounded to the cent. For example,
    // 12.345 becomes round(1234.5) = 1235, which gives 12.35.
    val d = Math.round(v * 100) / 100.0
    // Whole values drop the decimal point: 15000.0 gives "15000". Other values keep Double's own
    // text, so 2.5 gives "2.5" rather than two decimals.
    return if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
}
