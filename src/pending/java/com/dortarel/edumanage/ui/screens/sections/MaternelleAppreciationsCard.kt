/*
 * Draws one card per pupil, holding its name, an info button and a row of appreciation choices.
 * The info button puts that pupil into infos. A chosen appreciation is written into saisie under
 * the pupil's matricule, which is the map saveMaternelleAppreciations turns into its request.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.SecEnfant
import com.dortarel.edumanage.data.network.SecMaternelleResponse
import com.dortarel.edumanage.ui.native_.NativePalette

/** Une carte par élève : nom, accès à sa fiche et choix de l'appréciation. */
@Composable
private fun MaternelleAppreciationsCard(
    data: SecMaternelleResponse,
    saisie: SnapshotStateMap<String, String>,
    infos: MutableState<SecEnfant?>,
) {
    data.eleves.forEach { e ->
        NativeCard(padding = 14) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the name take the free width, which pushes the info button to
                // the right edge.
                Text(e.nom, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                IconButton(onClick = { infos.value = e }) {
                    Icon(Icons.Outlined.Info, contentDescription = "Fiche", tint = NativePalette.textSec)
                }
            }
            // Each appreciation is both the value and its label. A pupil with no entry starts with
            // an empty selection, and the colours come from appreciationColor.
            SecChoiceRow(
                values = APPRECIATIONS.map { it to it },
                selected = saisie[e.matricule].orEmpty(),
                onSelect = { saisie[e.matricule] = it },
                requireSelection = true,
                colorOf = ::appreciationColor,
            )
        }
    }
}
