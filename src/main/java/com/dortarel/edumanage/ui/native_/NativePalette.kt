/*
 * Holds the app's colors: fixed accents and a header gradient, plus theme-dependent text, surface
 * and line colors chosen on each read by whether the Material background is dark. Those
 * theme-dependent getters are @Composable, so they must be read during composition inside a
 * MaterialTheme. The lower-case and alternative names return the same values. soft and ink derive
 * a tinted fill and a legible foreground variant from an accent.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

object NativePalette {
    val Blue = Color(0xFF0866F5)
    val Navy = Color(0xFF09275E)
    val Green = Color(0xFF10A878)
    val Orange = Color(0xFFFF9330)
    val Purple = Color(0xFF874BFF)
    val Pink = Color(0xFFFF356D)
    val Cyan = Color(0xFF00B3D1)
    val White = Color.White

    val HeaderBrush = Brush.linearGradient(
        listOf(Color(0xFF0652D6), Color(0xFF0866F5), Color(0xFF2D82FF))
    )

    val isDark: Boolean
        /**
         * Reads the enclosing theme's background, not Background below, so the mode follows the
         * MaterialTheme. Luminance under 0.30 counts as dark: black at 0.0 is dark and white at
         * 1.0 is light.
         */
        @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.30f

    val Text: Color
        @Composable get() = if (isDark) Color(0xFFEEF4FF) else Color(0xFF101D40)

    val Muted: Color
        @Composable get() = if (isDark) Color(0xFFA8BAD5) else Color(0xFF63769B)

    val Background: Color
        @Composable get() = if (isDark) Color(0xFF0C172B) else Color(0xFFF6F8FD)

    val Surface: Color
        @Composable get() = if (isDark) Color(0xFF15233D) else White

    val Line: Color
        @Composable get() = if (isDark) Color(0xFF293A56) else Color(0xFFE9EEF7)

    val Field: Color
        @Composable get() = if (isDark) Color(0xFF1D2E48) else Color(0xFFF1F4FA)

    val Heading: Color
        @Composable get() = if (isDark) Color(0xFFEEF4FF) else Color(0xFF0A3A9A)

    // Lower-case forms the screens read, each pointing at the entry above.
    @get:JvmName("blueAlias") val blue get() = Blue
    /**
     * Each alias needs its own JvmName because, for example, Blue and blue would both get a JVM
     * getter named getBlue and clash.
     */
    @get:JvmName("navyAlias") val navy get() = Navy
    @get:JvmName("greenAlias") val green get() = Green
    @get:JvmName("orangeAlias") val orange get() = Orange
    @get:JvmName("purpleAlias") val purple get() = Purple
    @get:JvmName("pinkAlias") val pink get() = Pink
    @get:JvmName("cyanAlias") val cyan get() = Cyan
    @get:JvmName("whiteAlias") val white get() = White
    @get:JvmName("headerBrushAlias") val headerBrush get() = HeaderBrush
    @get:JvmName("textAlias") val text @Composable get() = Text
    @get:JvmName("mutedAlias") val muted @Composable get() = Muted
    @get:JvmName("backgroundAlias") val background @Composable get() = Background
    @get:JvmName("surfaceAlias") val surface @Composable get() = Surface
    @get:JvmName("lineAlias") val line @Composable get() = Line
    @get:JvmName("fieldAlias") val field @Composable get() = Field
    @get:JvmName("headingAlias") val heading @Composable get() = Heading
    // Other names the portal pages use: the body text and muted tones, the amber accent (the
    // orange), the quiet caption tone, and three text sizes.
    @get:JvmName("inkAlias") val ink @Composable get() = Text
    val inkSoft @Composable get() = Muted
    val quietHero @Composable get() = Muted
    /**
     * Amber is the same value as Orange, so ink(Amber) also gets the deepened orange in light
     * mode.
     */
    val Amber get() = Orange
    /**
     * Fixed sizes that do not depend on the theme.
     */
    val textSm = 12.sp
    val textMd = 14.sp
    val textLg = 16.sp

    @Composable
    fun soft(color: Color): Color =
        color.copy(alpha = if (isDark) 0.18f else 0.09f)

    // Accent color adjusted for legible foreground use: lightened in dark mode, deepened for a few accents in light mode.
    @Composable
    fun ink(color: Color): Color = when {
        // This check comes first, so in dark mode every accent, Green, Orange and Cyan included,
        // is moved 35% of the way toward white and none is swapped.
        isDark -> lerp(color, Color.White, 0.35f)
        // The match uses exact color equality, so a copy with a changed alpha, such as the result
        // of soft, falls through to the else branch.
        color == Green -> Color(0xFF087B50)
        color == Orange -> Color(0xFFC25A00)
        color == Cyan -> Color(0xFF007F99)
        else -> color
    }
}
