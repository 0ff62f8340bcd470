/*
 * Builds the Identité section of the structure editor: name, sigle, a code input shown only while
 * creating, and a colour picker. Two inputs share the couleur property: tapping a PALETTE swatch
 * writes that hex string, and the text field writes whatever is typed. Every change goes through
 * copy on the shared form state.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Identité de l'école : nom, code (création seule), sigle, palette de
 * couleurs (swatches ronds + champ #RRGGBB).
 */
@Composable
internal fun StructureEditIdentitySection(
    creating: Boolean,
    form: MutableState<StructureForm>,
    errors: Map<String, String>,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>
) {
        NativeFormSection("Identité", content = {
            Field(errors, showErrors, message, "Nom de l'école", "nom", form.value.nom) { form.value = form.value.copy(nom = it) }
            if (creating) {
                // When an existing structure is edited, this field is absent, so form.value.code
                // keeps its current value.
                Field(errors, showErrors, message, "Code (unique)", "code", form.value.code) {
                    // Input is uppercased before it is stored, so "ab1" is saved as "AB1".
                    form.value = form.value.copy(code = it.uppercase())
                }
            }
            Field(errors, showErrors, message, "Sigle", "sigle", form.value.sigle) { form.value = form.value.copy(sigle = it) }
            // Palette de swatches ronds (agrandi quand sélectionné) + champ
            // éditable pour une valeur personnalisée quelconque.
            Text("Couleur", color = EduColors.textMuted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (hex in PALETTE) {
                    // The comparison ignores case, so a typed lowercase value still marks the
                    // matching uppercase palette entry, and a custom value that matches no entry
                    // marks no swatch.
                    val selected = form.value.couleur.equals(hex, ignoreCase = true)
                    // The selected swatch grows from 28 to 34 dp and gets a 3 dp border, while the
                    // others get a zero-width border.
                    Box(
                        modifier = Modifier
                            .size(if (selected) 34.dp else 28.dp)
                            .clip(CircleShape)
                            .background(parseColor(hex))
                            .border(if (selected) 3.dp else 0.dp, EduColors.textPrimary, CircleShape)
                            .clickableNoRipple { form.value = form.value.copy(couleur = hex) }
                    )
                }
            }
            Field(errors, showErrors, message, "Couleur personnalisée (#RRGGBB)", "couleur", form.value.couleur) {
                // Surrounding spaces are trimmed before storing, and no hex format check happens
                // here.
                form.value = form.value.copy(couleur = it.trim())
            }
        })
}
