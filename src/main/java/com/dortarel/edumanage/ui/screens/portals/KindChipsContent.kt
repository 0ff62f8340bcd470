/*
 * Draws each entry of a value-to-label map as a pill-shaped chip inside a FlowRow, working as a
 * single-choice selector tied to a shared MutableState that holds the chosen value. Tapping a chip
 * writes its map key into that state. Every chip then recomposes, and the chip whose key matches
 * is highlighted in white on blue. If the state holds a value that is not among the keys, no chip
 * is highlighted.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.ui.native_.NativePalette

private class KindChipsContent(
    private val kinds: Map<String, String>,
    private val kindState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Chips appear in the map's iteration order. The key is what gets stored, and the label is
        // only displayed.
        kinds.forEach { (value, label) ->
            val selected = value == kindState.value
            // The modifier order matters: clip comes first so the background and the ripple stay
            // rounded, and padding comes after clickable so the whole pill is the tap target.
            Text(
                text = label,
                color = if (selected) Color.White else NativePalette.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) NativePalette.blue else NativePalette.field)
                        .clickable(role = Role.RadioButton) { kindState.value = value }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }
}
