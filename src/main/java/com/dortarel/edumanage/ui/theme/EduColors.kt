/*
 * Holds the app's colour palette as one object whose theme-dependent entries are getters that pick
 * a light or dark value on each read, based on the observable isDark flag. EduTheme writes that
 * flag during composition before its content runs, so later reads in the same pass get the
 * matching value, and readers recompose when it changes. Fixed brand, accent, shadow and tile
 * colours are plain vals created once; only the getter-backed neutrals, soft primary tones and
 * skeleton colours switch.
 */
package com.dortarel.edumanage.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Brand palette with active light/dark mode. [isDark] is flipped
 * by [EduTheme] at composition time; semantic getters transparently resolve
 * to the correct hex on every read. Composables that read `EduColors.Background`
 * recompose automatically when [isDark] changes because the value is backed by
 * a Compose [androidx.compose.runtime.State].
 *
 * Brand anchors (primary, accents, tiles) stay the same across themes so the
 * app's identity doesn't shift; only neutrals (background/surface/text/border)
 * and the soft primary tones flip.
 */
object EduColors {
    /**
     * Snapshot-backed flag: a read inside a getter during composition subscribes the caller, so
     * writing a new value invalidates every composable that resolved a semantic colour. It stays
     * false until EduTheme assigns it.
     */
    var isDark: Boolean by mutableStateOf(false)

    val Primary: Color = Color(0xFF2563EB)
    val PrimaryDark: Color = Color(0xFF1E40AF)
    val PrimaryBright: Color = Color(0xFF3B82F6)
    /**
     * Getter entries call sel on every access rather than caching. That is what lets one reference
     * follow the mode, so copying the result into a local or remembered value freezes it at that
     * moment.
     */
    val PrimarySoft: Color get() = sel(Color(0xFFEAF1FF), Color(0xFF1B2A4D))
    val PrimaryTint: Color get() = sel(Color(0xFFF5F8FF), Color(0xFF14203A))

    val Navy: Color = Color(0xFF0F1E3D)
    val NavyDeep: Color = Color(0xFF0B1324)

    val Background: Color get() = sel(Color(0xFFF8FAFE), Color(0xFF0B1220))
    /**
     * LightBg, LightSurface and LightText are aliases of the semantic getters, so despite their
     * names they return the dark value whenever isDark is true.
     */
    val LightBg: Color get() = Background

    val Surface: Color get() = sel(Color.White, Color(0xFF151E33))
    val LightSurface: Color get() = Surface
    val SurfaceElevated: Color get() = sel(Color.White, Color(0xFF1B2540))
    val SurfaceMuted: Color get() = sel(Color(0xFFEEF2F8), Color(0xFF1E2A47))
    val SurfaceSunken: Color get() = sel(Color(0xFFE7ECF4), Color(0xFF10182B))

    val Border: Color get() = sel(Color(0xFFE7EDF7), Color(0xFF26324D))
    val BorderStrong: Color get() = sel(Color(0xFFC7D2E1), Color(0xFF33415F))

    val TextPrimary: Color get() = sel(Color(0xFF0F172A), Color(0xFFE2E8F0))
    val LightText: Color get() = TextPrimary
    val TextSecondary: Color get() = sel(Color(0xFF475569), Color(0xFFA9B6CC))
    val TextMuted: Color get() = sel(Color(0xFF64748B), Color(0xFF7688A3))
    /**
     * OnAccent is a plain val and keeps the same value in both modes, unlike TextPrimary.
     */
    val OnAccent: Color = Color(0xFFFFFFFF)

    val Teal: Color = Color(0xFF0D9488)
    val TealSoft: Color = Color(0xFFD6F5F1)
    val Amber: Color = Color(0xFFD97706)
    val AmberSoft: Color = Color(0xFFFEF0D6)
    val Green: Color = Color(0xFF059669)
    val GreenSoft: Color = Color(0xFFDCFCE7)
    val Red: Color = Color(0xFFDC2626)
    val RedSoft: Color = Color(0xFFFDE4E4)
    val Purple: Color = Color(0xFF7C3AED)
    val PurpleSoft: Color = Color(0xFFF0E7FF)
    val Pink: Color = Color(0xFFDB2777)
    val Indigo: Color = Color(0xFF4F46E5)
    val Cyan: Color = Color(0xFF0891B2)
    val Rose: Color = Color(0xFFE11D48)
    val Slate: Color = Color(0xFF64748B)

    /**
     * Both shadow colours are fixed values shared by the two modes.
     */
    val ShadowAmbient: Color = Color(0x12101F3D)
    val ShadowSpot: Color = Color(0x1A1D4ED8)

    /**
     * Skeleton and its highlight switch with the mode like the neutrals do.
     */
    val Skeleton: Color get() = sel(Color(0xFFE3E9F2), Color(0xFF1E2A47))
    val SkeletonHighlight: Color get() = sel(Color(0xFFF3F6FB), Color(0xFF2A3958))

    /**
     * Tile colours repeat accent literals, for example TileAttendance matches Green, but they are
     * separate vals, so editing one leaves the other unchanged.
     */
    val TileAttendance: Color = Color(0xFF059669)
    val TileHomework: Color = Color(0xFF7C3AED)
    val TileFees: Color = Color(0xFFD97706)
    val TileTimetable: Color = Color(0xFF2563EB)
    val TileExam: Color = Color(0xFFDC2626)
    val TileNotice: Color = Color(0xFF0D9488)
    val TileLibrary: Color = Color(0xFF0891B2)
    val TileDiscipline: Color = Color(0xFFE11D48)
    val TileProfile: Color = Color(0xFF64748B)

    // Other forms the screens read, each pointing at one entry above (getters, so the
    // mode-dependent ones keep following isDark).
    @get:JvmName("primaryAlias") val primary get() = Primary
    @get:JvmName("primaryBrightAlias") val primaryBright get() = PrimaryBright
    @get:JvmName("primarySoftAlias") val primarySoft get() = PrimarySoft
    val blue get() = Primary
    @get:JvmName("navyAlias") val navy get() = Navy
    @get:JvmName("navyDeepAlias") val navyDeep get() = NavyDeep
    @get:JvmName("surfaceAlias") val surface get() = Surface
    @get:JvmName("surfaceMutedAlias") val surfaceMuted get() = SurfaceMuted
    @get:JvmName("surfaceSunkenAlias") val surfaceSunken get() = SurfaceSunken
    val cardBg get() = Surface
    val cardSoft get() = SurfaceMuted
    val glass get() = SurfaceMuted
    val borderLight get() = Border
    val glassBorder get() = Border
    @get:JvmName("textPrimaryAlias") val textPrimary get() = TextPrimary
    val text get() = TextPrimary
    @get:JvmName("textSecondaryAlias") val textSecondary get() = TextSecondary
    @get:JvmName("textMutedAlias") val textMuted get() = TextMuted
    val muted get() = TextMuted
    val MutedForeground get() = TextMuted
    @get:JvmName("onAccentAlias") val onAccent get() = OnAccent
    @get:JvmName("tealAlias") val teal get() = Teal
    @get:JvmName("amberAlias") val amber get() = Amber
    val orange get() = Amber
    @get:JvmName("greenAlias") val green get() = Green
    @get:JvmName("greenSoftAlias") val greenSoft get() = GreenSoft
    @get:JvmName("redAlias") val red get() = Red
    @get:JvmName("redSoftAlias") val redSoft get() = RedSoft
    @get:JvmName("purpleAlias") val purple get() = Purple
    @get:JvmName("indigoAlias") val indigo get() = Indigo
    @get:JvmName("cyanAlias") val cyan get() = Cyan
    val Info get() = Cyan
    @get:JvmName("roseAlias") val rose get() = Rose
    @get:JvmName("slateAlias") val slate get() = Slate
    @get:JvmName("tileAttendanceAlias") val tileAttendance get() = TileAttendance
    @get:JvmName("tileHomeworkAlias") val tileHomework get() = TileHomework
    @get:JvmName("tileFeesAlias") val tileFees get() = TileFees
    @get:JvmName("tileTimetableAlias") val tileTimetable get() = TileTimetable
    @get:JvmName("tileNoticeAlias") val tileNotice get() = TileNotice
    @get:JvmName("tileLibraryAlias") val tileLibrary get() = TileLibrary
    @get:JvmName("tileDisciplineAlias") val tileDiscipline get() = TileDiscipline
    @get:JvmName("tileProfileAlias") val tileProfile get() = TileProfile

    /**
     * Single switch point for every mode-dependent colour: it returns the first argument in light
     * mode and the second when isDark is true. Because it reads isDark, each caller becomes a
     * reader of that state.
     */
    private fun sel(light: Color, dark: Color): Color = if (isDark) dark else light
}

// Names some screens import from this package, pointing at the palette above.
val Border get() = EduColors.Border
val Danger get() = EduColors.Red
val Ink2 get() = EduColors.TextSecondary
val Ink3 get() = EduColors.TextMuted
val Ink4 get() = EduColors.TextMuted

object EduPalette {
    val SecondaryText get() = EduColors.TextSecondary
}
