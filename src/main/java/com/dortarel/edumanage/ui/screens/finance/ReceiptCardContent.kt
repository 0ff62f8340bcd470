/*
 * Draws a confirmed payment receipt into the caller's column. It shows a header, key-value rows
 * for the receipt numbers, student and date, one row per fee line between dividers, then the
 * totals and payment details. Every row goes through FinKv, and amounts and dates are formatted by
 * finMoney and finDate. Optional rows are skipped when their field is blank or empty, or when the
 * rate is not positive. Élève, Matricule, Date, Devise remise and Mode always appear, even when
 * blank.
 */
package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.FinReceipt
import com.dortarel.edumanage.ui.native_.NativePalette

internal class ReceiptCardContent(
    private val receipt: FinReceipt,
) {
    @Composable
    fun ColumnScope.Content() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Rounded.Receipt, null, Modifier.size(18.dp), tint = NativePalette.blue)
        // A blank school name falls back to a fixed title, and weight(1f) lets the title take the
        // free width so the pill sits at the right end.
        Text(
            receipt.ecole.ifBlank { "Reçu de paiement" },
            color = NativePalette.text,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        FinPill("Confirmé", NativePalette.green)
    }

    // The label is plural only for several numbers: numeros ["12", "13"] gives "Reçus n°" with the
    // value "12, 13", and a single number gives "Reçu n°".
    if (receipt.numeros.isNotEmpty()) {
        FinKv(
            if (receipt.numeros.size > 1) "Reçus n°" else "Reçu n°",
            receipt.numeros.joinToString(", "),
            bold = true,
        )
    }
    FinKv("Élève", receipt.eleve.nom)
    FinKv("Matricule", receipt.eleve.matricule)
    if (receipt.eleve.classe.isNotBlank()) FinKv("Classe", receipt.eleve.classe)
    FinKv("Date", finDate(receipt.date))

    HorizontalDivider(color = NativePalette.line)
    // Each fee line's label gets its year in parentheses only when annee is non-blank, and its
    // amount is always shown in USD.
    receipt.lignes.forEach { ligne ->
        FinKv(
            ligne.nomFrais + if (ligne.annee.isNotBlank()) " (${ligne.annee})" else "",
            "${finMoney(ligne.montantUsd)} $",
        )
    }
    HorizontalDivider(color = NativePalette.line)

    // The total shows the USD and FC amounts side by side on one bold row.
    FinKv(
        "Total",
        "${finMoney(receipt.totalUsd)} $ · ${finMoney(receipt.totalFc, false)} FC",
        bold = true,
    )
    FinKv("Devise remise", receipt.devise)
    // The rate row appears only when taux is above zero, so a rate of 0 is never shown as "1 USD =
    // 0 FC".
    if (receipt.taux > 0) FinKv("Taux", "1 USD = ${finMoney(receipt.taux, false)} FC")
    FinKv("Mode", receipt.methode)
    if (receipt.reference.isNotBlank()) FinKv("Référence", receipt.reference)
    if (receipt.caissier.isNotBlank()) FinKv("Encaissé par", receipt.caissier)
    }
}
