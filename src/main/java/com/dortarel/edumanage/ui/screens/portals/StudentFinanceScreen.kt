/*
 * Situation financière of the student, or of the selected child for a parent: totals, fee lines
 * and payments, loaded from /portal/finances.php again when the child or the app refresh tick
 * changes. A parent's pick is saved to AppPreferences like the other portal screens.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalFinancesResponse
import com.dortarel.edumanage.data.network.PortalTransaction
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeListRow
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import com.dortarel.edumanage.ui.native_.appRefreshTick
import org.koin.compose.getKoin

/**
 * Appends the currency code to nativeAmount's text, so 1234.5 becomes "1 234,50 USD".
 */
private fun usd(v: Double): String = "${nativeAmount(v)} USD"

/**
 * The French locale gives a decimal comma and two decimals. It groups thousands with a narrow or
 * ordinary no-break space, depending on the Java runtime. Both are replaced by a plain space, so
 * 1234.5 always reads "1 234,50" and the text can wrap normally.
 */
private fun nativeAmount(v: Double): String = String.format(java.util.Locale.FRANCE, "%,.2f", v).replace('\u202F', ' ').replace('\u00A0', ' ')

/**
 * Shows the finances of the student, or of the child a parent picked. The picker, the retry and
 * the app refresh all restart the single load effect below.
 */
@Composable
fun StudentFinanceScreen(onBack: () -> Unit) {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    // A parent starts on the child last saved in preferences. Any other role sends an empty
    // matricule.
    val selected = remember { mutableStateOf(if (prefs.userRole == "parent") prefs.selectedChildMatricule.orEmpty() else "") }
    val data = remember { mutableStateOf<PortalFinancesResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Retry counter: incrementing it changes an effect key and reruns the request.
    val reload = remember { mutableStateOf(0) }
    // The effect restarts whenever the child, the retry counter or the app refresh tick changes. A
    // running request for the old key is cancelled.
    LaunchedEffect(selected.value, reload.value, appRefreshTick()) {
        error.value = null
        // Only the error is cleared before the call, and a failure does not touch data. The last
        // loaded figures therefore stay on screen under the error notice.
        api.portalFinances(selected.value).onSuccess { data.value = it }.onFailure { error.value = it.userFacingMessage() }
    }
    val d = data.value
    // Blank parts are dropped before joining, so a missing class gives "name · year" without a
    // stray separator.
    NativePage("Situation financière", onBack, subtitle = d?.let { listOf(it.nomComplet, it.classe, it.annee).filter { s -> s.isNotBlank() }.joinToString(" · ") }) {
        // The retry action increments reload, which restarts the effect.
        error.value?.let { NativeNotice(it, true) { reload.value++ } }
        // The loader shows only while there is neither data nor an error. With an error and no
        // data, only the notice is drawn.
        if (d == null) { if (error.value == null) NativeLoading(4); return@NativePage }
        // A pick updates selected, which reloads the page. It also saves the child to preferences,
        // so the other portal screens open on the same child.
        PortalChildPicker(d.children, d.matricule) {
            selected.value = it
            prefs.selectedChildMatricule = it
        }
        // Nothing below is drawn until the reply names a student.
        if (!d.hasStudent) { NativeNotice("Sélectionnez un élève."); return@NativePage }
        // "Reste à payer" turns green once it is zero or below. toInt truncates the percentage, so
        // 99.9 shows "99 %".
        NativeMetrics(listOf(
            NativeMetric("Total facturé", usd(d.totalFacture), Icons.Rounded.AccountBalanceWallet, NativePalette.blue),
            NativeMetric("Payé", usd(d.totalPaye), Icons.Rounded.Payments, NativePalette.green),
            NativeMetric("Reste à payer", usd(d.totalRestant), Icons.Rounded.Warning, if (d.totalRestant > 0) NativePalette.orange else NativePalette.green),
            NativeMetric("Pourcentage payé", "${d.pourcentage.toInt()} %", Icons.Rounded.Percent, NativePalette.cyan),
        ))
        // Debt from earlier years appears as a warning only when it is positive.
        if (d.detteAnterieure > 0) NativeNotice("Dette antérieure : ${usd(d.detteAnterieure)}", true)
        NativeTitle("Frais", d.frais.size.toString())
        if (d.frais.isEmpty()) NativeNotice("Aucun frais pour cette année.")
        else NativeCard {
            // Each fee shows what is still due, in orange. When montantDu is zero or negative it
            // shows "Soldé" in green instead.
            d.frais.forEach { f ->
                NativeListRow(f.nomFrais, "Payé ${usd(f.montantPaye)} sur ${usd(f.montant)}", if (f.montantDu > 0) usd(f.montantDu) else "Soldé",
                    color = if (f.montantDu > 0) NativePalette.orange else NativePalette.green)
            }
        }
        // The count in the title is the number of transactions, including when the list is empty.
        NativeTitle("Paiements", d.transactions.size.toString())
        if (d.transactions.isEmpty()) NativeNotice("Aucun paiement enregistré.")
        else NativeCard { PaymentRowList(d.transactions) }
    }
}

/** Une ligne de paiement, séparée de la précédente par un filet quand [divider] est vrai. */
@Composable
private fun ColumnScope.PaymentRow(t: PortalTransaction, divider: Boolean) {
    // The rule is drawn above the row, so it separates this row from the one before it.
    if (divider) HorizontalDivider(color = NativePalette.line)
    // Only the first ten characters of the date are kept. A blank method or reference is left out
    // of the subtitle.
    NativeListRow(t.nomFrais, listOf(t.date.take(10), t.methode, t.reference).filter { it.isNotBlank() }.joinToString(" · "), usd(t.montantDev),
        icon = Icons.Rounded.Payments, color = NativePalette.green)
}

/** Lignes de paiement ; chaque ligne après la première est séparée de la précédente. */
@Composable
private fun ColumnScope.PaymentRowList(list: List<PortalTransaction>) {
    // This is a plain local, not state. It restarts at true on every composition, so the first row
    // of each pass draws no divider.
    var first = true
    // For [a, b, c] the flags are false, true, true; an empty list draws nothing.
    list.forEach { t -> PaymentRow(t, !first); first = false }
}
