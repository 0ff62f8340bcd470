/*
 * Draws the eye icon at the end of a masked field. It reads the shared reveal flag and shows the
 * matching image and label, but never writes the flag itself.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// File: com/dortarel/edumanage/ui/screens/AccessFieldRevealIcon.kt
@Composable
internal fun AccessFieldRevealIcon(reveal: MutableState<Boolean>) {
    // When reveal is true it shows VisibilityOff with "Masquer", offering to hide again; when
    // false it shows Visibility with "Afficher". Reading reveal.value here makes each toggle
    // recompose the icon.
    Icon(
        imageVector = if (reveal.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (reveal.value) "Masquer" else "Afficher", tint = LoginInk.muted
    )
}
