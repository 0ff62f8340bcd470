/*
 * Wraps app content in MaterialTheme with a mode-specific colour scheme, rounded shapes and the
 * brand typography, then rescales density for narrow screens. The mode comes from
 * rememberIsDarkTheme, which combines a stored preference string with the system setting. EduTheme
 * pushes that result into EduColors.isDark first, so palette getters read by content match the
 * chosen scheme. Content runs inside two nested providers: one forcing the brand font family onto
 * the default text style, then AdaptiveDensity replacing LocalDensity.
 */
package com.dortarel.edumanage.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Built only from fixed palette entries, so its values never depend on EduColors.isDark.
 */
private val DarkScheme = darkColorScheme(
    primary = EduColors.PrimaryBright,
    onPrimary = EduColors.OnAccent,
    secondary = EduColors.Teal,
    background = EduColors.NavyDeep,
    onBackground = EduColors.OnAccent,
    surface = EduColors.Navy,
    onSurface = EduColors.OnAccent,
    surfaceVariant = EduColors.Navy,
    error = EduColors.Red
)

/**
 * Reads the semantic getters once, when this top-level val is initialized. It keeps whatever light
 * or dark values were selected at that moment instead of following later changes to isDark.
 */
private val LightScheme = lightColorScheme(
    primary = EduColors.Primary,
    onPrimary = EduColors.OnAccent,
    secondary = EduColors.Teal,
    background = EduColors.Background,
    onBackground = EduColors.TextPrimary,
    surface = EduColors.Surface,
    onSurface = EduColors.TextPrimary,
    surfaceVariant = EduColors.SurfaceMuted,
    error = EduColors.Red,
    outline = EduColors.Border
)

private val EduShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/** Resolves whether the app should render in dark mode for the current composition. */
@Composable
fun rememberIsDarkTheme(): Boolean {
    // A delegated read of a state value, so a change to the stored mode recomposes callers. Any
    // string other than dark or light falls back to the system setting.
    val mode by ThemeState.mode
    val systemDark = isSystemInDarkTheme()
    return when (mode) {
        "dark" -> true
        "light" -> false
        else -> systemDark
    }
}

/**
 * Render the app under the requested mode's color scheme + brand-font
 * typography. Flips [EduColors.isDark] before picking the colour scheme so any
 * semantic getter resolves to the right hex on this recomposition.
 */
@Composable
fun EduTheme(
    darkTheme: Boolean = rememberIsDarkTheme(),
    content: @Composable () -> Unit
) {
    // Assigned during composition on every pass. It must come before the content so that getter
    // reads below resolve to the same mode as the scheme, and a changed value also recomposes
    // earlier readers.
    EduColors.isDark = darkTheme
    val family = rememberEduFontFamily()
    val scheme = if (darkTheme) DarkScheme else LightScheme
    val typography = eduTypography()
    MaterialTheme(
        colorScheme = scheme,
        shapes = EduShapes,
        typography = typography
    ) {
        // Belt & braces: any composable that hasn't explicitly set fontFamily still
        // picks up the brand font via LocalTextStyle.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = family)
        ) {
            // The density adjustment sits innermost, so only the content sees the rescaled
            // density.
            AdaptiveDensity(content)
        }
    }
}

/**
 * Small-screen density handling: shrinks dp sizing below 360dp while clamping font scale so devices
 * with aggressive OEM font scaling stay legible. No dp scaling on phones ≥ 360dp.
 */
@Composable
private fun AdaptiveDensity(content: @Composable () -> Unit) {
    BoxWithConstraints {
        val base = LocalDensity.current
        // Converts the available width from pixels back to dp. For example, 1000px at density 3
        // gives about 333dp.
        val screenWidthDp = constraints.maxWidth / base.density
        // Narrow widths scale density by width/360, floored at 0.85. At 333dp the scale is 0.926,
        // so density 3 becomes about 2.78 and the same 1000px measure as 360dp. Widths from about
        // 306dp to 359dp therefore all appear as 360dp, while 300dp hits the 0.85 floor. Unbounded
        // widths, and widths outside 1 to 359dp, keep a scale of 1.
        val densityScale = if (constraints.hasBoundedWidth && screenWidthDp in 1f..359f) {
            (screenWidthDp / 360f).coerceIn(0.85f, 1f)
        } else 1f
        // The system font scale is limited to 0.85–1.15 regardless of width, so a setting of 1.3
        // renders as 1.15 on every screen size.
        val clampedFontScale = base.fontScale.coerceIn(0.85f, 1.15f)
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = base.density * densityScale,
                fontScale = clampedFontScale
            ),
            content = content
        )
    }
}

/** Spacing steps the screens use. */
object Dimens {
    val md = 16.dp
}
