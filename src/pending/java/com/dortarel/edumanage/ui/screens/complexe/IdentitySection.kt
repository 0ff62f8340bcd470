/*
 * Renders the identity part of a structure form inside a titled native section: the name, a code
 * shown only during creation, the acronym, and a colour. The colour can be picked from palette
 * swatches or typed as a hex string. Every edit replaces form.value with a copy that differs in
 * one property, so StructureForm stays immutable and the state write drives recomposition. The
 * same errors map, showErrors flag and message state are passed to every field, so the fields
 * share their validation display.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.complexe.StructureForm
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.theme.EduColors

@Composable
fun IdentitySection(
    creating: Boolean,
    form: MutableState<StructureForm>,
    errors: Map<String, String>,
    showErrors: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    NativeFormSection(title = "Identité") {
        StructureEditScreenField(
            "Nom de l'école", "nom", form.value.nom, errors, showErrors, message,
        ) { form.value = form.value.copy(nom = it) }
        // The code field exists only while creating; when editing, nothing in this section can
        // change the stored code.
        if (creating) {
            // Input is upper-cased on every keystroke, so typing "ab1" stores "AB1".
            StructureEditScreenField(
                "Code (unique)", "code", form.value.code, errors, showErrors, message,
            ) { form.value = form.value.copy(code = it.uppercase()) }
        }
        StructureEditScreenField(
            "Sigle", "sigle", form.value.sigle, errors, showErrors, message,
        ) { form.value = form.value.copy(sigle = it) }

        Text("Couleur", color = EduColors.textMuted, fontSize = 12.sp)
        // Palette swatches: the selected colour is drawn larger and outlined
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PALETTE.forEach { c ->
                val selected = form.value.couleur.equals(c, ignoreCase = true)
                // Tapping writes the palette string unchanged into couleur, which the custom
                // colour field below also reads, so that field shows the new value at once.
                Box(
                    modifier = Modifier
                        .size(if (selected) 34.dp else 28.dp)
                        .clip(CircleShape)
                        .background(c.parseColor())
                        .border(
                            if (selected) 3.dp else 0.dp,
                            EduColors.textPrimary,
                            CircleShape,
                        )
                        .clickableNoRipple { form.value = form.value.copy(couleur = c) },
                )
            }
        }
        // This field edits the same couleur the swatches read, and input is trimmed first, so
        // typed text that matches a palette entry apart from case or surrounding spaces highlights
        // that swatch.
        StructureEditScreenField(
            "Couleur personnalisée (#RRGGBB)", "couleur", form.value.couleur, errors, showErrors, message,
        ) { form.value = form.value.copy(couleur = it.trim()) }
    }
}
