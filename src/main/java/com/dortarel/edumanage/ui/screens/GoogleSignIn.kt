/*
 * Derives the site origin from an API base URL and draws a full-width rounded sign-in row that
 * shows a progress spinner or a small white circular badge before its label. While loading is true
 * the row does not react to clicks. The single shape value drives both the clipping and the
 * outline.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Origine du site dérivée de l'URL d'API (partie précédant `/api/v1`).
 */
fun schoolWebBase(apiBase: String): String =
    apiBase.trimEnd(*charArrayOf()).substringBefore("/api/v1").trimEnd(*charArrayOf())

/** Bouton de connexion Google : indicateur de chargement ou pastille à dégradé, puis le libellé. */
@Composable
fun GoogleSignInButton(onClick: () -> Unit, loading: Boolean = false, text: String = "Continuer avec Google") {
    // One shape is reused for clip and border, so the background fill and the 1 dp outline share
    // the same 14 dp corners.
    val shape = RoundedCornerShape(14.dp)
    // Clicks are disabled whenever loading is true, so onClick cannot fire again while the spinner
    // shows; the Button role lets accessibility services announce the row as a button.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(NativePalette.surface)
            .border(1.dp, NativePalette.line, shape)
            .clickable(enabled = !loading, role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
    ) {
        // The leading slot holds either the spinner or the badge, never both, so the label always
        // follows exactly one leading item.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = NativePalette.blue, strokeWidth = 2.dp)
        } else {
            Box(
                Modifier.size(24.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // The first and last colours are equal, so the sweep closes without a visible seam
                // at its starting angle.
                val g = Brush.sweepGradient(
                    listOf(
                        androidx.compose.ui.graphics.Color(0xFFEA4335),
                        androidx.compose.ui.graphics.Color(0xFFFBBC05),
                        androidx.compose.ui.graphics.Color(0xFF34A853),
                        androidx.compose.ui.graphics.Color(0xFF4285F4),
                        androidx.compose.ui.graphics.Color(0xFFEA4335),
                    )
                )
                // The gradient is set as the text style's brush rather than as a colour, so the
                // glyphs themselves are painted with the sweep.
                Text("", style = androidx.compose.ui.text.TextStyle(brush = g), fontWeight = FontWeight.Black, fontSize = 17.sp)
            }
        }
        // The label is drawn in both states; spacedBy centres the pair and keeps 12 dp between the
        // leading item and the text.
        Text(text, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}
