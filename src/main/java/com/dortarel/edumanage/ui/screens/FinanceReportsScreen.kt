/*
 * Shows a finance report: it loads a finance overview from the repository off the main thread,
 * then renders totals per currency, a collection rate per currency and the recent payments. The
 * first effect loads the overview, ends the initial-load phase, runs a finance sync and loads
 * again. A second effect reloads whenever the sync engine's revision changes, but only once that
 * phase is over. A third loop syncs periodically. Until the first load ends and an overview
 * exists, only a loading indicator is shown.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.FinanceOverview
import com.dortarel.edumanage.data.repository.PaymentWithStudent
import com.dortarel.edumanage.data.sync.AutoSyncCoordinator
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.getKoin

@Composable
fun FinanceReportsScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Wrapped in remember so the Koin lookups run once for this composition instead of on every
    // recomposition.
    val repository = remember { koin.get<DataRepository>() }
    val syncEngine = remember { koin.get<SyncEngine>() }
    val autoSync = remember { koin.get<AutoSyncCoordinator>() }

    // Each new sync state recomposes the screen, and its revision keys the reload effect below.
    val state by syncEngine.state.collectAsState()
    val revision = state.revision
    var overview by remember { mutableStateOf<FinanceOverview?>(null) }
    var initialLoad by remember { mutableStateOf(true) }

    // Runs the repository query on Dispatchers.Default and assigns the result back to the observed
    // state, which triggers recomposition.
    suspend fun reloadOverview() {
        overview = withContext(Dispatchers.Default) { repository.financeOverview() }
    }

    LaunchedEffect(Unit) {
        reloadOverview()
        initialLoad = false
        // The sync is forced only when the first load found zero payments. If the overview is
        // null, null == 0 is false, so the sync is not forced.
        autoSync.syncFinance(force = overview?.paymentCount == 0)
        // Reloads after the sync so that newly synced payments appear even if no revision change
        // is observed.
        reloadOverview()
    }

    // This effect also runs on first composition, while initialLoad is still true, so that run
    // does nothing and the effect above handles the first load.
    LaunchedEffect(revision) {
        if (!initialLoad) reloadOverview()
    }

    // Background finance sync every two minutes, skipped while a sync is running.
    LaunchedEffect(Unit) {
        // The loop ends only when the screen leaves composition, because LaunchedEffect cancels
        // its coroutine and delay is cancellable.
        while (true) {
            delay(120_000L)
            // Reads the StateFlow's current value, since the collected delegate is a composition
            // snapshot.
            if (!syncEngine.state.value.running) {
                autoSync.syncFinance()
            }
        }
    }

    val financeReady = !initialLoad
    // Copied into a local val so the null check below can smart-cast it; a delegated var cannot be
    // smart-cast.
    val data = overview

    NativePage(
        title = "Rapports finance",
        onBack = onBack,
        subtitle = data?.let { "Année ${it.year} · ${it.paymentCount} paiement(s)" },
    ) {
        if (state.running) {
            NativeNotice("Mise à jour cloud…")
        }

        if (financeReady && data != null) {
            // Picks the currency with the largest total: {A=500.0, B=80.0} gives "500 A". An empty
            // map gives null, which shows "—".
            val primaryTotal = data.totalsByDevise.entries.maxByOrNull { it.value }
            val totalLine = primaryTotal?.let { (dev, amt) -> formatMoney(amt, dev) } ?: "—"

            NativeMetrics(
                buildList {
                    add(NativeMetric("Total encaissé", totalLine, Icons.Rounded.TrendingUp, NativePalette.green))
                    add(NativeMetric("Inscrits", "${data.enrolledStudents}", Icons.Rounded.Groups, NativePalette.blue))
                    add(NativeMetric("Paiements", "${data.paymentCount}", Icons.Rounded.ReceiptLong, NativePalette.orange))
                    // Adds one metric per currency after the three fixed metrics.
                    data.totalsByDevise.forEach { (devise, montant) ->
                        add(
                            NativeMetric(
                                "Encaissé $devise",
                                formatMoney(montant, devise),
                                Icons.Rounded.Payments,
                                NativePalette.green,
                            ),
                        )
                    }
                },
            )

            NativeTitle("Taux de recouvrement", "${data.totalsByDevise.size} devise(s)")
            if (data.totalsByDevise.isEmpty()) {
                NativeNotice("Les encaissements apparaîtront ici après synchronisation.")
            } else {
                data.totalsByDevise.forEach { (devise, encaisse) ->
                    val attendu = data.expectedByDevise[devise] ?: 0.0
                    // The percentage is truncated, then clamped: 750 of 1000 gives 75, 999 of 1000
                    // gives 99 (99.9 truncated), and 1200 of 1000 gives 100. A missing or zero
                    // expected amount gives null, which shows "—".
                    val pct = if (attendu > 0) ((encaisse / attendu) * 100).toInt().coerceIn(0, 100) else null
                    NativeCard {
                        NativeTitle(devise, "Encaissé ${formatMoney(encaisse, devise)}")
                        NativeMetrics(
                            listOf(
                                NativeMetric("Attendu", formatMoney(attendu, devise), Icons.Rounded.Payments, NativePalette.blue),
                                NativeMetric("Encaissé", formatMoney(encaisse, devise), Icons.Rounded.Payments, NativePalette.green),
                                NativeMetric(
                                    "Taux",
                                    pct?.let { "$it%" } ?: "—",
                                    Icons.Rounded.TrendingUp,
                                    NativePalette.orange,
                                ),
                            ),
                        )
                    }
                }
            }

            NativeTitle("Derniers paiements", "${data.recentPayments.size} affiché(s)")
            if (data.recentPayments.isEmpty()) {
                NativeNotice("Aucun paiement récent.")
            } else {
                data.recentPayments.forEach { row ->
                    PaymentRow(row)
                }
            }
        } else {
            NativeLoading()
        }
    }
}

@Composable
private fun PaymentRow(row: PaymentWithStudent) {
    val name = row.studentName
    // The leading badge holds the first two characters of the name, or fewer if the name is
    // shorter.
    NativeListRow(
        title = name,
        subtitle = listOf(row.payment.date, row.payment.typeFrais, row.payment.methode)
            .filter { it.isNotBlank() }
            .joinToString(" · "),
        leading = name.take(2),
        color = NativePalette.green,
        trailing = {
            Text(
                formatMoney(row.payment.montant, row.payment.devise),
                color = NativePalette.ink(NativePalette.green),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

fun formatMoney(amount: Double, devise: String): String {
    // Rounds half up to the cent, keeping at most two decimals: 12.349 becomes 12.35, and
    // -3.456 becomes -3.46.
    val rounded = Math.round(amount * 100) / 100.0
    // Whole amounts drop the decimal part: 12.0 gives "12 A". Other amounts use Double.toString,
    // so 12.5 gives "12.5 A" without padding to two decimals.
    val text = if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
    return "$text $devise"
}
