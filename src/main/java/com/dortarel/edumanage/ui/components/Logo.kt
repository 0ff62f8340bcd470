/*
 * Draws the app's rounded-square logo in Compose, either as a remote image from a given URL or as
 * a vector fallback made of two stacked icons on a gradient. EduLogo picks the path from the URL.
 * When it loads an image, it reuses EduLogoFallback as the loading and error content, with shadow
 * off because the outer frame already draws it. Both composables derive the corner radius the same
 * way, so the two versions share one frame shape.
 */
package com.dortarel.edumanage.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Logo Edu Manage Pro dessiné en Compose (pas besoin d'asset PNG).
 *
 * Carré arrondi, dégradé, livre ouvert + chapeau de diplôme.
 */
@Composable
fun EduLogo(
    size: Dp = 88.dp,
    showShadow: Boolean = true,
    /**
     * URL du logo personnalisé de l'établissement. Si fournie, on l'affiche
     * en priorité (avec le cadre arrondi du design). Pendant le chargement ou
     * en cas d'erreur de chargement on affiche le logo Edu Manage Pro intégré.
     */
    logoUrl: String? = null,
    modifier: Modifier = Modifier
) {
    // The radius is 24% of the side, so the default 88.dp gives a 21.12.dp corner.
    val corner = size * 0.24f
    val safeUrl = logoUrl?.trim().orEmpty().takeIf { it.startsWith("http") }
    if (!safeUrl.isNullOrBlank()) {
        // The shadow comes before the clip so it is drawn outside the rounded region instead of
        // being cut off. The Surface background shows through any transparent parts of the image.
        Box(
            modifier = modifier
                .size(size)
                .then(
                    if (showShadow)
                        Modifier.shadow(
                            elevation = 18.dp,
                            shape = RoundedCornerShape(corner),
                            clip = false
                        )
                    else Modifier
                )
                .clip(RoundedCornerShape(corner))
                .background(EduColors.Surface),
            contentAlignment = Alignment.Center
        ) {
            // Crop fills the whole square, and the Box clip then rounds off the overflowing
            // corners.
            SubcomposeAsyncImage(
                model = safeUrl,
                contentDescription = "Logo de l'établissement",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
                loading = {
                    // Placeholder discret en attendant le téléchargement.
                    EduLogoFallback(size = size, showShadow = false)
                },
                error = {
                    EduLogoFallback(size = size, showShadow = false)
                }
            )
        }
    } else {
        // The caller's shadow flag and modifier are passed through, so this path lays out like the
        // image path.
        EduLogoFallback(size = size, showShadow = showShadow, modifier = modifier)
    }
}

/**
 * With 88.dp, the book icon is 40.48.dp and moves down 3.52.dp, while the hat is 24.64.dp and
 * moves up 15.84.dp. Both are centred by the Box, and these offsets separate them vertically.
 */
@Composable
fun EduLogoFallback(
    size: Dp = 88.dp,
    showShadow: Boolean = true,
    modifier: Modifier = Modifier
) {
    // This uses the same 0.24 ratio as EduLogo, so the fallback fits exactly inside the image
    // frame.
    val corner = size * 0.24f
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (showShadow)
                    Modifier.shadow(
                        elevation = 18.dp,
                        shape = RoundedCornerShape(corner),
                        clip = false
                    )
                else Modifier
            )
            .clip(RoundedCornerShape(corner))
            .background(
                Brush.linearGradient(
                    colors = listOf(EduColors.PrimaryBright, EduColors.PrimaryDark)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.MenuBook,
            contentDescription = "Edu Manage Pro",
            tint = EduColors.OnAccent,
            modifier = Modifier
                .size(size * 0.46f)
                .offset(y = size * 0.04f)
        )
        // The hat is drawn after the book, so it sits on top. A null description keeps screen
        // readers announcing the logo only once.
        Icon(
            imageVector = Icons.Rounded.School,
            contentDescription = null,
            tint = EduColors.OnAccent,
            modifier = Modifier
                .size(size * 0.28f)
                .offset(y = -size * 0.18f)
        )
    }
}
