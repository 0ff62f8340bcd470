/*
 * Shows one course row whose state lives in two snapshot maps shared with the caller and keyed by
 * the course's idAttrib: one holds the checked flag, the other the raw percentage text. Toggling
 * the checkbox writes to the first map, which recomposes the row and enables or disables the
 * field; typing writes unvalidated text to the second. Unchecking keeps any text already typed.
 */
package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.EvalRepechageCours
import com.dortarel.edumanage.ui.native_.NativeChip
import com.dortarel.edumanage.ui.native_.NativePalette

/** Une ligne du sélecteur de cours : case à cocher + nom/code + champ %.
 *  Déverrouille le champ quand le cours est coché. */
internal class CoursRowContent(
    private val coches: SnapshotStateMap<Int, Boolean>,
    private val cours: EvalRepechageCours,
    private val pourc: SnapshotStateMap<Int, String>,
) {
    /**
     * The operator lets an instance be called like a composable function from inside a Column.
     */
    @Composable
    operator fun invoke(c: ColumnScope) {
        // A missing key counts as unchecked, because only an explicit true enables the field.
        val coche = coches[cours.idAttrib] == true
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Writing into the SnapshotStateMap triggers recomposition, which refreshes coche and
            // the field's enabled flag.
            Checkbox(checked = coche, onCheckedChange = { coches[cours.idAttrib] = it })
            // weight(1f) gives this column all the width left over after the checkbox and the
            // fixed 84 dp field.
            Column(Modifier.weight(1f)) {
                Text(cours.nomCours.ifBlank { cours.codeCours }, color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped so no stray separator appears: code "MATH" with a blank
                // domain shows only "MATH".
                Text(listOf(cours.codeCours, cours.domaine).filter { it.isNotBlank() }.joinToString(" · "), color = NativePalette.muted, fontSize = 11.sp)
                if (cours.suggere)
                    // The obtained percentage is formatted through evalNum before it is shown.
                    NativeChip("Suggéré · obtenu ${evalNum(cours.pourcentageObtenu)} %", NativePalette.orange)
            }
            // The text is stored as a string so partial input such as "12." survives; a missing
            // key shows the placeholder. The decimal keyboard type is only a hint and does not
            // restrict which characters are stored.
            OutlinedTextField(
                value = pourc[cours.idAttrib] ?: "",
                onValueChange = { pourc[cours.idAttrib] = it },
                modifier = Modifier.width(84.dp), singleLine = true, enabled = coche,
                textStyle = TextStyle(color = NativePalette.text, fontSize = 14.sp, textAlign = TextAlign.Center),
                placeholder = { Text("%") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = NativePalette.field, unfocusedContainerColor = NativePalette.field,
                    focusedBorderColor = NativePalette.blue, unfocusedBorderColor = Color.Transparent),
            )
        }
    }
}
