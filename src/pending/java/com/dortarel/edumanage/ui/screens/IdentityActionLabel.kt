/*
 * Renders the caption for an identity action button, picking the wording and the palette color
 * from one flag so the two always match.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.dortarel.edumanage.ui.native_.NativePalette

/** Libellé du bouton d'action identité (Valider/Refuser selon [approve]). */
@Composable
internal fun RowScope.IdentityActionLabel(approve: Boolean) {
    // Only the text and color vary; for example, approve = false gives "Refuser" in
    // NativePalette.pink.
    Text(
        if (approve) "Valider" else "Refuser",
        color = if (approve) NativePalette.green else NativePalette.pink,
        fontWeight = FontWeight.Bold,
    )
}
