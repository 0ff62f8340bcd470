/*
 * Draws a theme picker with three chips (system, light, dark) and highlights the chip whose key
 * equals themeMode. A tap pushes the key to the local themeMode, the shared ThemeState.mode, the
 * persisted prefs.themeMode and the onThemeModeChange callback, in that order. It then writes a
 * confirmation to status. Content extends ColumnScope, so it must be called inside a Column.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.theme.ThemeState

private class ProfileScreenThemeRow(
    private val prefs: AppPreferences,
    private val onThemeModeChange: (String) -> Unit,
    private val themeMode: MutableState<String>,
    private val status: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Thème",
            color = NativePalette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lowercase keys are what get stored; the French labels are only shown on screen.
            // If themeMode holds any other value, no chip is highlighted.
            listOf("system" to "Système", "light" to "Clair", "dark" to "Sombre").forEach { (value, label) ->
                val on = themeMode.value == value
                // clip comes before background so the fill follows the rounded corners. clickable
                // comes before padding so the padded area also takes taps.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (on) NativePalette.blue else NativePalette.field)
                        .clickable {
                            // Setting themeMode recomposes the row, so the tapped chip becomes
                            // highlighted.
                            themeMode.value = value
                            ThemeState.mode.value = value
                            prefs.themeMode = value
                            onThemeModeChange(value)
                            // Tapping "Sombre" stores "dark" everywhere and sets status to "Thème
                            // appliqué: Sombre".
                            status.value = "Thème appliqué: $label"
                        }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    // The selected chip shows white text on blue, and the others use the normal
                    // text color on the field color.
                    Text(
                        label,
                        color = if (on) NativePalette.white else NativePalette.text,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
