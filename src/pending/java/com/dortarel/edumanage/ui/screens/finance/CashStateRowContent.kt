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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.FinJournalRow
import com.dortarel.edumanage.ui.native_.NativeIcon
import com.dortarel.edumanage.ui.native_.NativePalette

/** Une ligne entrée/sortie du journal de caisse. */
@Composable
private fun ColumnScope.CashStateRowContent(
    recette: Boolean, color: Color, row: FinJournalRow,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        NativeIcon(
            if (recette) Icons.Rounded.SouthWest else Icons.Rounded.NorthEast,
            color = color,
        )
        // weight(1f) gives the text the leftover width, keeping the amount on the right edge.
        Column(Modifier.weight(1f)) {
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
