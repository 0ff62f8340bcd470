package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

import com.dortarel.edumanage.data.network.EvalAppreciationEleve
import com.dortarel.edumanage.data.network.EvalAppreciationsData
import com.dortarel.edumanage.data.network.EvalPalier
import com.dortarel.edumanage.ui.native_.nativeHexColor

import kotlin.Unit

/**
 * Chips de sélection du palier d'appréciation d'un élève.
 */
class PalierChips(
    private val data: EvalAppreciationsData,
    private val codes: SnapshotStateMap<String, String>,
    private val eleve: EvalAppreciationEleve,
    private val textes: SnapshotStateMap<String, String>,
    private val modifies: SnapshotStateMap<String, Boolean>,
) : @androidx.compose.runtime.Composable (FlowRowScope.() -> Unit) {
    /**
     * Affiche un chip par palier. Un clic sélectionne le palier pour l'élève et
     * reprend le texte du palier si l'appréciation est vide ou encore celle de l'ancien palier.
     *
     * @param flowRowScope Portée de la ligne qui contient les chips.
     */
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // One chip per palier, in list order. codes, textes and modifies all share the student's
        // matricule as key.
        data.paliers.forEach { palier ->
            FilterChip(
                selected = codes[eleve.matricule] == palier.code,
                onClick = {
                    val ancienneValeur = codes[eleve.matricule].orEmpty()
                    val ancienTexte = data.paliers.firstOrNull { it.code == ancienneValeur }?.texte.orEmpty()
                    codes[eleve.matricule] = palier.code

                    val texteActuel = textes[eleve.matricule].orEmpty()
                    if (texteActuel.isBlank() || texteActuel == ancienTexte) {
                        // The palier text replaces the appreciation only when it is blank or still
                        // equals the previous palier's text, so hand-edited wording is kept.
                        // ancienTexte is read before codes is updated. Example: from a palier with
                        // text "Bien", an appreciation still "Bien" is replaced, but "Bien, peut
                        // mieux faire" stays.
                        textes[eleve.matricule] = palier.texte
                    }

                    modifies[eleve.matricule] = true
                },
                label = { PalierLabel(palier) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = nativeHexColor(palier.couleur),
                    selectedLabelColor = Color.White,
                ),
            )
        }
    }
}
