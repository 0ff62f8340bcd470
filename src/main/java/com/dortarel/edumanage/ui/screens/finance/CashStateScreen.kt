/*
 * Loads the day's cash state from the server and shows the USD and FC closing balances, followed
 * by every journal movement of the period. CashStateScreen keeps three pieces of remembered state:
 * the last loaded result, an error message and a refresh counter. The counter is the key of the
 * fetching effect, so bumping it from the error notice runs the request again. CashStateRowContent
 * draws one journal row and chooses its icon, colour and sign from whether the row's type is
 * "recette". All dates and amounts go through finDate and finMoney.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.FinCashState
import com.dortarel.edumanage.data.network.FinJournalRow
import com.dortarel.edumanage.data.network.finCashState
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeIcon
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeTitle
import org.koin.compose.getKoin

/** État des caisses du jour : soldes de clôture USD et FC, puis le journal des mouvements. */
@Composable
fun CashStateScreen(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembering the client keeps the same instance across recompositions, so the lookup in Koin
    // does not run on every redraw.
    val api = remember { koin.get<EduApiClient>() }
    val state = remember { mutableStateOf<FinCashState?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only the value matters here, as the key of the effect below. Going from 0 to 1 cancels any
    // running fetch and starts a new one.
    val refresh = remember { mutableStateOf(0) }
    // A failure sets only the error and leaves the state as it was. A result loaded earlier
    // therefore stays on screen under the error notice, and a later success clears the notice.
    LaunchedEffect(refresh.value) {
        api.finCashState("jour")
            .onSuccess { state.value = it; error.value = null }
            .onFailure { error.value = it.userFacingMessage() }
    }
    // The value is read once into a local so it can be smart-cast to non-null after the check
    // below.
    val s = state.value
    // The subtitle stays absent until data arrives, and also when jour is blank, because finDate
    // returns null for a blank date.
    NativePage(title = "État des caisses", onBack = onBack, subtitle = s?.let { finDate(it.jour) }) {
        // The retry action increments the refresh counter, and that change restarts the
        // LaunchedEffect.
        error.value?.let { NativeNotice(it, true, { refresh.value++ }) }
        // With nothing loaded, the spinner appears only while no error is set. After a failure,
        // only the notice is shown and the page ends here.
        if (s == null) {
            if (error.value == null) NativeLoading()
            return@NativePage
        }
        // USD keeps cents, while FC is rounded to whole units by the false flag. For example,
        // 250000.0 FC shows as "250 000 FC" and 1234.5 USD as "1 234.50 USD". Both metrics use the
        // same SouthWest icon.
        NativeMetrics(
            listOf(
                NativeMetric("Solde USD", "${finMoney(s.totalUsd.cloture)} USD", Icons.Rounded.SouthWest, NativePalette.green),
                NativeMetric("Solde FC", "${finMoney(s.totalFc.cloture, false)} FC", Icons.Rounded.SouthWest, NativePalette.blue),
            ),
        )
        // The badge is the number of journal rows, shown even when it is 0.
        NativeTitle("Journal", "${s.journal.size}")
        if (s.journal.isEmpty()) {
            NativeNotice("Aucun mouvement sur la période.")
        } else {
            NativeCard {
                s.journal.forEach { row ->
                    val recette = row.type == "recette"
                    // Only the exact type "recette" counts as income. Every other value, including
                    // blank or differently cased text, is drawn as an outflow in pink with a minus
                    // sign.
                    CashStateRowContent(recette, if (recette) NativePalette.green else NativePalette.pink, row)
                }
            }
        }
    }
}

/** Une ligne entrée/sortie du journal de caisse. */
@Composable
private fun ColumnScope.CashStateRowContent(
    recette: Boolean, color: Color, row: FinJournalRow,
) {
    // Each row has three parts: the direction icon, the text column that takes the free width, and
    // the signed amount at the end.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Income gets SouthWest and outflow gets NorthEast, both tinted with the row colour the
        // caller passed in.
        NativeIcon(
            if (recette) Icons.Rounded.SouthWest else Icons.Rounded.NorthEast,
            color = color,
        )
        // weight(1f) gives the text the leftover width, keeping the amount on the right edge.
        Column(Modifier.weight(1f)) {
            // The title falls back in order: description, then libelle, then a generic "Recette"
            // or "Dépense". As a result it is never blank.
            Text(
                row.description.ifBlank {
                    row.libelle.ifBlank { if (recette) "Recette" else "Dépense" }
                },
                color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
            // Blank fields are skipped so no doubled " · " appears. If every part is missing, the
            // subtitle is an empty Text.
            val sub = listOfNotNull(
                finDate(row.date),
                row.caisse.takeIf { it.isNotBlank() },
                row.sousCaisse.takeIf { it.isNotBlank() },
                row.compte.takeIf { it.isNotBlank() },
                row.reference.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // The subtitle reads, for example, "16/12/2026 · Caisse A · REF12", with the missing
            // parts left out.
            Text(sub, color = NativePalette.muted, fontSize = 11.sp)
        }
        // The sign is the Unicode minus "−", not a hyphen. A null montant still gets the sign,
        // followed by "à vérifier". finMoney receives true for every devise except "FC".
        Text(
            "${if (recette) "+" else "−"}" +
                (row.montant?.let { "${finMoney(it, row.devise != "FC")} ${row.devise}" }
                    ?: "à vérifier"),
            color = NativePalette.ink(color),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
    }
}
