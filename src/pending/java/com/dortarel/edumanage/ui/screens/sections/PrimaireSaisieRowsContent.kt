/*
 * Shows one score-entry row for each pupil in the response, reading and writing typed scores
 * through a shared state map keyed by matricule. The class itself is a composable ColumnScope
 * lambda. Each row's status line shows either an out-of-range warning or the pupil's total,
 * percentage and rank for the selected term.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dortarel.edumanage.data.network.SecMatiere
import com.dortarel.edumanage.data.network.SecPrimaireResponse
import com.dortarel.edumanage.ui.native_.NativeScoreRow

class PrimaireSaisieRowsContent(
    private val response: SecPrimaireResponse,
    private val map: SnapshotStateMap<String, String>,
    private val matiere: SecMatiere,
    private val context: SecContext,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        response.eleves.forEach { resultat ->
            val label = map[resultat.matricule].orEmpty()
            // The comma becomes a dot so "12,5" parses as 12.5.
            val numeric = label.replace(',', '.').toDoubleOrNull()
            // Overflow needs non-blank text that fails to parse or falls outside 0 to max. With
            // max 20, "25" or "1.2" with a second dot is flagged, while an empty field is not.
            val overflow = label.isNotBlank() && (numeric == null || numeric < 0.0 || numeric > matiere.max)
            // remember keyed on the pupil keeps the same change callback across recompositions.
            // The rank falls back to a dash when rang gives null for the term.
            NativeScoreRow(
                label = resultat.nom,
                value = label,
                // Keeps only digits and decimal separators in the typed score
                onValueChange = remember(resultat) {
                    { text: String ->
                        map[resultat.matricule] = text.filter { it.isDigit() || it == '.' || it == ',' }
                    }
                },
                status = if (overflow) {
                    "Hors barème (max ${matiere.max.fmt()})"
                } else {
                    "Total ${periodeLabel(response.periodes, context.trimestre)} : ${resultat.total(context.trimestre).fmt()}/${response.totalMax.fmt()} · ${resultat.pourcent(context.trimestre).fmtPct()} · Rang ${resultat.rang(context.trimestre) ?: "—"}"
                },
                max = matiere.max.fmt(),
            )
        }
    }
}
