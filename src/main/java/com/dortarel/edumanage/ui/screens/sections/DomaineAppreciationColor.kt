package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.ui.graphics.Color

import com.dortarel.edumanage.data.network.SecDomaine
import com.dortarel.edumanage.data.network.SecEnfant

/** Couleur de l'appréciation pour une cellule (null pour la colonne 0 ; la colonne 4 est la synthèse). */
fun domaineAppreciationColor(
    enfant: SecEnfant,
    doms: List<SecDomaine>,
    d: Int,
    t: Int
): Color? {
    // Column 4 reads the domain synthesis; columns 1–3 read the code for period t. d must index
    // doms.
    if (t == 0) return null
    return appreciationColor(
        if (t == 4) enfant.syntheseDe(doms[d].id) else enfant.code(doms[d].id, t)
    )
}
