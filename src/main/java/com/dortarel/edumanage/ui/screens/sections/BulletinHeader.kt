/*
 * Renders the bulletin heading inside the caller's column. It shows the pupil's name in upper case
 * as a bold title, then label/value rows for class and school year, and for the educator only when
 * one is set.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.SecEnfant
import com.dortarel.edumanage.data.network.SecMaternelleResponse
import com.dortarel.edumanage.ui.native_.NativePalette

/** En-tête du bulletin (élève, classe, année scolaire, éducateur). */
@Composable
internal fun ColumnScope.BulletinHeader(enfant: SecEnfant, data: SecMaternelleResponse) {
    Text(
        "BULLETIN — ${enfant.nom.uppercase()}",
        color = NativePalette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold
    )
    // The level is appended after a middle dot only when it is not blank. For example, salle "3A"
    // with niveau "M2" shows "3A · M2", while a blank niveau shows just "3A".
    SecKeyValue("Classe", data.salle + (if (data.niveau.isNotBlank()) " · ${data.niveau}" else ""))
    SecKeyValue("Année scolaire", data.annee)
    if (data.titulaire.isNotBlank()) SecKeyValue("Éducateur(trice)", data.titulaire)
}
