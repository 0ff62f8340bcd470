/*
 * Derives a three-colour theme from optional school branding, paints an animated gradient backdrop
 * with it, and draws the login hero: a ring-and-logo emblem, the school name, an optional tagline
 * and two pills, one of which calls back to change school. The hero rebuilds its theme from
 * branding on every recomposition, while the backdrop takes a ready theme as a parameter. Infinite
 * transitions drive the halo and rings without stopping. A one-shot spring fades, lifts and scales
 * the hero in each time it enters composition. The logo loads asynchronously, and the initials
 * stay visible until it succeeds.
 */
package com.dortarel.edumanage.ui.screens.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dortarel.edumanage.data.network.AppBranding
import com.dortarel.edumanage.ui.native_.vividBrandColor
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/*
 * ── Page de connexion : cœur animé + couleurs de l’école ─────────────────────
 */
internal fun schoolTheme(brand: AppBranding?): SchoolTheme {
    // When branding is null, each colour falls back to its literal, and that same literal is
    // passed to vividBrandColor as the second argument.
    val primary = vividBrandColor(Color(brand?.color(brand.primary, 0xFF1D4ED8) ?: 0xFF1D4ED8), Color(0xFF1D4ED8))
    val accent = vividBrandColor(Color(brand?.color(brand.accent, 0xFF38BDF8) ?: 0xFF38BDF8), Color(0xFF38BDF8))
    // Darkens primary by scaling its channels, keeping 35% of red and green but 45% of blue. For
    // example, (0.4, 0.6, 0.8) becomes (0.14, 0.21, 0.36), and alpha is forced opaque.
    val deep =
        Color(
            red = primary.red * 0.35f,
            green = primary.green * 0.35f,
            blue = primary.blue * 0.45f,
            alpha = 1f,
        )
    // Arguments are positional in the order primary, accent, deep, matching how theme.primary,
    // theme.accent and theme.deep are read below.
    return SchoolTheme(primary, accent, deep)
}

/** Fond dégradé + halos animés aux couleurs de l’établissement */
@Composable
internal fun SchoolLoginBackdrop(theme: SchoolTheme) {
    val inf = rememberInfiniteTransition(label = "backdrop")
    // drift runs linearly from 0 to 6.283 (about one full turn in radians) every 14 s, so the
    // cos/sin orbit below loops once per cycle.
    val drift by inf.animateFloat(
        initialValue = 0f,
        targetValue = 6.283f,
        animationSpec = infiniteRepeatable(tween(14000, easing = LinearEasing)),
        label = "d",
    )
    Canvas(Modifier.fillMaxSize()) {
        // The vertical gradient ends transparent, so the lower part of the screen shows whatever
        // is painted beneath the canvas.
        drawRect(
            Brush.verticalGradient(
                listOf(
                    theme.primary.copy(alpha = 0.55f),
                    theme.deep.copy(alpha = 0.35f),
                    Color.Transparent,
                ),
            ),
        )
        // The halo centre circles an ellipse around (80% width, 12% height) with radii of 8% width
        // and 5% height. For example, at width 400, cx moves between 288 and 352.
        val cx = size.width * (0.8f + cos(drift) * 0.08f)
        val cy = size.height * (0.12f + sin(drift) * 0.05f)
        val center = Offset(cx, cy)
        // The brush radius equals the circle radius, so the gradient reaches transparent exactly
        // at the circle's edge and leaves no hard rim.
        drawCircle(
            brush =
                Brush.radialGradient(
                    listOf(theme.accent.copy(alpha = 0.30f), Color.Transparent),
                    center = center,
                    radius = size.width * 0.6f,
                ),
            radius = size.width * 0.6f,
            center = center,
        )
    }
}

/**
 * Cœur / emblème animé : logo complet au centre + anneaux vivants + couleurs école.
 */
@Composable
internal fun SchoolLoginHero(
    branding: AppBranding?,
    schoolName: String,
    fallbackLogoUrl: String?,
    loading: Boolean,
    compact: Boolean,
    onChangeSchool: () -> Unit,
) {
    val theme = schoolTheme(branding)
    // Precedence is a non-blank branding name, else schoolName. displayName then replaces a blank
    // result with a default label.
    val name = branding?.name?.takeIf { it.isNotBlank() } ?: schoolName
    val displayName = name.ifBlank { "Mon établissement" }
    val logo =
        branding?.safeUrl(branding.logoUrl)
            ?: fallbackLogoUrl?.takeIf { it.startsWith("https://") }

    val inf = rememberInfiniteTransition(label = "hero")
    // While loading, the period drops from 5200 ms to 900 ms, so the arc turns much faster.
    val spin by inf.animateFloat(
        0f,
        360f,
        infiniteRepeatable(
            tween(if (loading) 900 else 5200, easing = LinearEasing),
        ),
        label = "spin",
    )
    // With the default restart mode, pulse climbs from 0 to 1 and then jumps back to 0, so each
    // ring emission starts fresh.
    val pulse by inf.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing)),
        label = "pulse",
    )

    // remember keeps the Animatable across recompositions, and LaunchedEffect(Unit) runs once per
    // entry into composition, so the entrance plays only once.
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // A damping ratio of 0.55 is underdamped, so the value overshoots 1 before settling. Alpha
        // is clamped below for that reason, while translation and scale use the raw value.
        appear.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 200f))
    }

    val logoSize = if (compact) 108.dp else 150.dp
    // Adds 22 dp on each side for the rings. For example, a 150 dp logo gives a 194 dp box.
    val outerSize = logoSize + 44.dp

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = appear.value.coerceIn(0f, 1f)
                    // The offset is in pixels, not dp: 30 px below at appear 0, and none at 1.
                    translationY = (1f - appear.value) * 30f
                },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Cœur : anneaux + logo école ──────────────────────────────
        Box(
            modifier = Modifier.size(outerSize),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val r = minOf(size.width, size.height) / 2f
                // The pulse ring grows from 62% to 100% of r as its alpha falls from 0.45 to 0, so
                // it vanishes as it reaches the edge.
                drawCircle(
                    color = theme.accent.copy(alpha = 0.45f * (1 - pulse)),
                    radius = r * (0.62f + pulse * 0.38f),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // Rotates by spin degrees about the canvas centre. The arc covers 280°, so its 80°
                // gap visibly revolves.
                withTransform({ rotate(spin, center) }) {
                    // The 8% inset on each side keeps the 84% square centred inside the canvas.
                    drawArc(
                        brush =
                            Brush.sweepGradient(
                                listOf(
                                    Color.Transparent,
                                    theme.accent,
                                    Color.White,
                                    Color.Transparent,
                                ),
                            ),
                        startAngle = 0f,
                        sweepAngle = 280f,
                        useCenter = false,
                        topLeft = Offset(size.width * 0.08f, size.height * 0.08f),
                        size = Size(size.width * 0.84f, size.height * 0.84f),
                        style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            }

            Box(
                modifier =
                    Modifier
                        .size(logoSize)
                        .graphicsLayer {
                            // The logo disc grows from 85% to 100% as the entrance progresses.
                            scaleX = 0.85f + 0.15f * appear.value
                            scaleY = 0.85f + 0.15f * appear.value
                        }
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(3.dp, theme.accent.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Initials come from a non-blank sigle, else displayName. They take the first
                // three characters uppercased with Locale.ROOT, so, for example, "Lycée" gives
                // "LYC" whatever the device locale.
                val sigle = branding?.sigle?.takeIf { it.isNotBlank() } ?: displayName
                val initials = sigle.take(3).uppercase(Locale.ROOT)
                // Sigle affiché tant que le logo n'a pas été chargé avec succès.
                var logoVisible by remember(logo) { mutableStateOf(false) }
                if (!logoVisible) {
                    Text(
                        initials,
                        color = theme.primary,
                        fontSize = if (compact) 26.sp else 34.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                // With no usable URL, only the initials are ever shown.
                if (logo != null) {
                    // Declared after the initials, so it draws over them. Only onSuccess flips the
                    // flag, so a failed load leaves the initials in place.
                    AsyncImage(
                        model = logo,
                        contentDescription = "Logo de $displayName",
                        modifier = Modifier.fillMaxSize().padding(if (compact) 14.dp else 18.dp),
                        contentScale = ContentScale.Fit,
                        onSuccess = { logoVisible = true },
                    )
                }
            }
        }

        // Long names wrap to at most two lines, then end with an ellipsis.
        Text(
            displayName,
            color = Color.White,
            fontSize = if (compact) 19.sp else 23.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = if (compact) 24.sp else 28.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )

        if (!compact) {
            // The spacer sits inside let, so no gap is added when the tagline is missing or blank.
            branding?.tagline?.takeIf { it.isNotBlank() }?.let { tagline ->
                Spacer(Modifier.height(4.dp))
                Text(
                    tagline,
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 12.5.sp,
                    textAlign = TextAlign.Center,
                    letterSpacing = 0.3.sp,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A static badge with no click handler. Its icon has a null description, so it is
            // treated as decorative.
            Row(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.VerifiedUser,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFF34D399),
                )
                Text(
                    "Espace officiel de l'école",
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // clip comes before clickable so the ripple stays inside the pill, and padding comes
            // after clickable so the touch area includes it. The role and click label describe the
            // action to accessibility services.
            Row(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(theme.accent.copy(alpha = 0.9f))
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "Changer d'établissement",
                            onClick = onChangeSchool,
                        )
                        .padding(horizontal = 11.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.SwapHoriz,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White,
                )
                Text(
                    "Changer d'école",
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
