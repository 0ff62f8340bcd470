/*
 * Builds the app's Material 3 Typography on the bundled Plus Jakarta fonts. rememberEduFontFamily
 * turns five font resources into six weighted entries and caches the resulting FontFamily.
 * eduTypography calls it and gives that family to every style it sets, each with a fixed weight
 * and size, and most with a line height and a text color from EduColors. Display and headline
 * styles are tightened with negative letter spacing, while labels are spread with positive spacing
 * and set no line height. Both functions are composable, so they can only run inside composition.
 */
package com.dortarel.edumanage.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.resources.Res
import com.dortarel.edumanage.resources.plus_jakarta_bold
import com.dortarel.edumanage.resources.plus_jakarta_extrabold
import com.dortarel.edumanage.resources.plus_jakarta_medium
import com.dortarel.edumanage.resources.plus_jakarta_regular
import com.dortarel.edumanage.resources.plus_jakarta_semibold
import org.jetbrains.compose.resources.Font

/**
 * Plus Jakarta font family; the Black weight reuses the ExtraBold file.
 */
@Composable
fun rememberEduFontFamily(): FontFamily {
    // The Font entries are made on every call, outside remember; only the FontFamily that wraps
    // them is cached.
    val regular = Font(Res.font.plus_jakarta_regular, FontWeight.Normal)
    val medium = Font(Res.font.plus_jakarta_medium, FontWeight.Medium)
    val semiBold = Font(Res.font.plus_jakarta_semibold, FontWeight.SemiBold)
    val bold = Font(Res.font.plus_jakarta_bold, FontWeight.Bold)
    val extraBold = Font(Res.font.plus_jakarta_extrabold, FontWeight.ExtraBold)
    // With this sixth entry, a style asking for FontWeight.Black finds a declared weight of its
    // own, drawn with the same glyphs as the ExtraBold entry.
    val black = Font(Res.font.plus_jakarta_extrabold, FontWeight.Black)

    // remember has no keys, so the family is built on the first composition at this call site and
    // reused on every recomposition after it, even though new Font entries are made on each pass.
    return remember {
        FontFamily(regular, medium, semiBold, bold, extraBold, black)
    }
}

@Composable
fun eduTypography(): Typography {
    // The family is cached, but the Typography below is a new object on every call, since nothing
    // here remembers it.
    val fontFamily = rememberEduFontFamily()
    // Styles not passed here, such as displayLarge and displayMedium, keep the Material 3 defaults
    // and so do not use this font family; labelLarge is the only style set here without a color.
    return Typography(
        // Display
        displaySmall = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 32.sp,
            lineHeight = 38.sp,
            letterSpacing = (-0.8).sp,
            color = EduColors.textPrimary,
        ),
        // Headlines
        headlineLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 26.sp,
            lineHeight = 32.sp,
            letterSpacing = (-0.6).sp,
            color = EduColors.textPrimary,
        ),
        headlineMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 21.sp,
            lineHeight = 27.sp,
            letterSpacing = (-0.4).sp,
            color = EduColors.textPrimary,
        ),
        headlineSmall = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.2).sp,
            color = EduColors.textPrimary,
        ),
        // Titles
        titleLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 17.sp,
            lineHeight = 23.sp,
            letterSpacing = (-0.2).sp,
            color = EduColors.textPrimary,
        ),
        titleMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            lineHeight = 21.sp,
            color = EduColors.textPrimary,
        ),
        titleSmall = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = EduColors.textPrimary,
        ),
        // Body
        bodyLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp,
            lineHeight = 22.sp,
            color = EduColors.textPrimary,
        ),
        bodyMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            color = EduColors.textSecondary,
        ),
        bodySmall = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = EduColors.textMuted,
        ),
        // Labels
        labelLarge = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            letterSpacing = 0.2.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            letterSpacing = 0.3.sp,
            color = EduColors.textSecondary,
        ),
        labelSmall = TextStyle(
            fontFamily = fontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
            letterSpacing = 0.8.sp,
            color = EduColors.textMuted,
        ),
    )
}
