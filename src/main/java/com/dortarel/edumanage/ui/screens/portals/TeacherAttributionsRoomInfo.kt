/*
 * Fills a column with two text lines built from the constructor's rights list and room: the rights
 * become a sentence and the room's section key becomes a display label.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.TaRoom
import com.dortarel.edumanage.ui.native_.NativePalette

/** Card content describing the teacher's rights and the selected room. */
internal class TeacherAttributionsRoomInfo(val rights: List<String>, val rm: TaRoom) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        // An empty list reads as view-only; rights "noter" and "absences" give "La direction vous
        // autorise à noter, absences."
        Text(
            text = if (rights.isEmpty()) "Consultation seulement" else "La direction vous autorise à " + rights.joinToString(", ") + ".",
            color = NativePalette.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Only "prescolaire" and "primaire" are matched, so any other section value, including an
        // unexpected one, shows as Secondaire.
        Text(
            text = (((rm.name + " · ") + (if (rm.section == "prescolaire") "Maternelle" else if (rm.section == "primaire") "Primaire" else "Secondaire")) + " · chaque modification est historisée."),
            color = NativePalette.muted,
            fontSize = 12.sp
        )
    }
}
