/*
 * Renders one candidate as a single row: a weighted text column (name, a detail line and an
 * optional score and orientation line), then a status chip and edit and remove icon buttons. The
 * class keeps no state of its own. The two buttons only write this candidate into the editState or
 * retirerState holders passed in, and the caller reacts to the non-null value. It must be invoked
 * as an extension inside a ColumnScope.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.SecCandidat
import com.dortarel.edumanage.ui.native_.NativePalette

/** Carte d'un candidat : identité, statut et actions modifier / retirer. */
private class PrimaireTenafepCandidatCard(
    private val candidat: SecCandidat,
    private val editState: MutableState<SecCandidat?>,
    private val retirerState: MutableState<SecCandidat?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weight makes the text column take all leftover width, so the chip and icons stay
            // at their natural size on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(candidat.nom, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops a null salle, and the later filter drops a blank one. Numéro
                // and centre are kept only when not blank, and the numéro gets the "N° " prefix.
                // Example: salle "S1", numéro "", centre "C" gives "S1 · C".
                val detail = listOfNotNull(
                    candidat.salle,
                    candidat.numeroCandidat.takeIf { it.isNotBlank() }?.let { "N° $it" },
                    candidat.centre.takeIf { it.isNotBlank() },
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(detail, color = NativePalette.muted, fontSize = 12.sp)
                // The third line appears only when there is a percentage or a non-blank
                // orientation. The orientation suffix is added only in the second case.
                if (candidat.pourcentage != null || !candidat.ecoleOrientation.isNullOrBlank()) {
                    Text(
                        "${fmtPct(candidat.pourcentage)}" +
                            if (!candidat.ecoleOrientation.isNullOrBlank()) " · Orientation : ${candidat.ecoleOrientation}" else "",
                        color = NativePalette.muted, fontSize = 12.sp,
                    )
                }
            }
            // TENAFEP_STATUTS is searched for a pair whose first value equals the status code, and
            // that pair's second value is shown. If no pair matches, the raw status code is
            // displayed.
            SecChip(TENAFEP_STATUTS.firstOrNull { it.first == candidat.statut }?.second ?: candidat.statut,
                statutColor(candidat.statut))
            // Edit performs no action here. It sets editState to this candidate, and whoever
            // observes that holder reacts to it.
            IconButton({ editState.value = candidat }) {
                Icon(Icons.Rounded.Edit, null, tint = PrimaireAccent, modifier = Modifier.size(18.dp))
            }
            // Remove works the same way through retirerState, so nothing is deleted directly from
            // the card.
            IconButton({ retirerState.value = candidat }) {
                Icon(Icons.Rounded.Delete, null, tint = NativePalette.muted, modifier = Modifier.size(18.dp))
            }
        }
    }
}
