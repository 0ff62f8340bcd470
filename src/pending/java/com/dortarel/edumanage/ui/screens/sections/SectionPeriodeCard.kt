/*
 * Renders one period row of the Périodes tab as a card: a status chip, the label with a summary
 * line, an edit button and an activate/deactivate button. The edit button only writes the row into
 * the shared `edit` state. The toggle launches a coroutine in the given scope, calls the sections
 * API and passes the response to `apply` together with the shared data, error and message states.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SecPeriodeRow
import com.dortarel.edumanage.data.network.SecPeriodesResponse
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// -------------------- Onglet Périodes  --------------------

@Composable
internal fun ColumnScope.SectionPeriodeCard(
    scope: CoroutineScope,
    api: SectionsApi,
    type: String,
    row: SecPeriodeRow,
    edit: MutableState<SecPeriodeRow?>,
    data: MutableState<SecPeriodesResponse?>,
    error: MutableState<String?>,
    message: MutableState<String?>,
) {
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val code = row.code
        // Without a code, the chip falls back to "T" followed by the period number
        SecChip(
            if (code.isNotBlank()) code else "T" + row.numero,
            if (row.active) NativePalette.green else NativePalette.blue,
            row.active,
        )
        // Weight 1f lets the text column take the leftover width, so the two buttons keep their
        // natural size at the row's end.
        Column(Modifier.weight(1f)) {
            Text(row.libelle, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The arrow is added only when both dates are present; with only an end date the text
            // is just that end date.
            val dates = buildString {
                if (row.dateDebut.isNotBlank()) append(row.dateDebut)
                if (row.dateFin.isNotBlank()) { if (isNotEmpty()) append(" → "); append(row.dateFin) }
            }
            // Blank parts are filtered out so no stray separator appears; an inactive row with no
            // dates and a blank year shows just "Inactive".
            Text(
                listOf(if (row.active) "Active" else "Inactive", dates, row.annee)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
        }
        // Nothing opens here; whatever observes `edit` decides how the row is edited.
        IconButton(onClick = { edit.value = row }) {
            Icon(Icons.Rounded.Edit, contentDescription = "Modifier", tint = NativePalette.muted)
        }
        TextButton(onClick = {
            scope.launch {
                // The action is picked from the row's current flag, so the request asks for the
                // opposite state; the card itself is not changed locally.
                val r = api.periodeAction(type, if (row.active) "desactiver" else "activer", row.id)
                apply(data, error, message, r)
            }
        }) {
            Text(
                if (row.active) "Désactiver" else "Activer cette période",
                color = if (row.active) NativePalette.pink else NativePalette.green,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
