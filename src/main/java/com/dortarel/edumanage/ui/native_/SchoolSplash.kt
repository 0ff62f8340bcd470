/*
 * Renders a full-screen splash styled from an `AppBranding`. `vividBrandColor` screens the brand
 * colours first. `SchoolSplash` then stacks, in order: a gradient background, an optional photo
 * with a dimming veil, drifting light orbs, an animated logo disc, the school name revealed by
 * `FlowWords`, and a sweeping progress bar. One-shot `Animatable`s, all started in one
 * `LaunchedEffect`, play the entrance, while an infinite transition drives the looping spin,
 * pulse, drift, sweep and breathing. The screen also calls `SplashGate.ready = true` once the
 * logo has loaded or failed, or at once when there is no logo URL.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dortarel.edumanage.data.network.AppBranding
import com.dortarel.edumanage.ui.nav.SetStatusBarIcons
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * Returns `c` unless it looks washed out, using the fallback instead. Saturation is (max − min) /
 * max over the RGB channels, and the fallback wins when saturation is under 0.22, the brightest
 * channel is under 0.22 (too dark), or the dimmest is over 0.88 (too pale). Example: grey (0.5,
 * 0.5, 0.5) has sat 0 and falls back, while (0.1, 0.3, 0.9) has sat ≈ 0.89, max 0.9 and min 0.1,
 * so it is kept.
 */
fun vividBrandColor(c: Color, fallback: Color): Color {
    val mx = maxOf(c.red, c.green, c.blue)
    val mn = minOf(c.red, c.green, c.blue)
    // Pure black would divide by zero, so it is given saturation 0 and therefore always falls
    // back.
    val sat = if (mx > 0f) (mx - mn) / mx else 0f
    val tooDark = mx < 0.22f
    val tooPale = mn > 0.88f
    return if (sat < 0.22f || tooDark || tooPale) fallback else c
}

/**
 * Splash de démarrage immersif (première impression) — rendu 100 % dynamique :
 *  - fond plein écran + fond animé couleur école, image de fond (splashUrl) si fournie,
 *  - logo monogramme animé (fallback si logoUrl absent/en erreur),
 *  - anneau lumineux en rotation autour du logo, halo pulsé, reflet qui balaie le logo,
 *  - orbes de lumière douces qui dérivent dans le fond,
 *  - titre (nom école) révélé mot par mot, tagline, barre de progression shimmer,
 *  - animations d'entrée très fluides (fond vidéo-like Ken-Burns, apparition en fondu).
 */
@Composable
fun SchoolSplash(brand: AppBranding, version: String = "") {
    // Icons are requested with `dark = false`, matching the white text and strokes drawn over the
    // brand colour everywhere on this screen.
    SetStatusBarIcons(darkIcons = false)

    // The same literal is both the default for a missing colour and the fallback for a dull one,
    // so either case ends on one identical colour.
    val primary = vividBrandColor(Color(brand.color(brand.primary, 0xFF1D4ED8L)), Color(0xFF1D4ED8L))
    val accent = vividBrandColor(Color(brand.color(brand.accent, 0xFFF5B301L)), Color(0xFFF5B301L))
    // `deep` darkens `primary`, keeping 45% of red and green and 55% of blue. For example, (0.2,
    // 0.4, 0.8) becomes (0.09, 0.18, 0.44). It is the lower stop of the background gradient, the
    // monogram gradient and the photo veil.
    val deep = Color(primary.red * 0.45f, primary.green * 0.45f, primary.blue * 0.55f)

    // Only null is tested below: a null `splashUrl` drops the photo and veil, and a null `logoUrl`
    // releases `SplashGate` immediately.
    val splashUrl = brand.safeUrl(brand.splashUrl)
    val logoUrl = brand.safeUrl(brand.logoUrl)

    // Start values: `enter` fades 0→1, `logoScale` grows from 30%, and `kenBurns` zooms out from
    // 116% to 100%. `shimmerX` carries the logo highlight from −0.6 to 1.6 logo widths, and
    // `textReveal` goes 0→1. They are remembered without keys, so each runs once while this
    // composable stays in the composition.
    val enter = remember { Animatable(0f) }
    val logoScale = remember { Animatable(0.30f) }
    val kenBurns = remember { Animatable(1.16f) }
    val shimmerX = remember { Animatable(-0.6f) }
    val textReveal = remember { Animatable(0f) }
    // Keyed on `Unit`, so the entrance plays once. Each animation gets its own child coroutine so
    // all run at the same time rather than in sequence. The 560 ms and 620 ms delays start the
    // text and shimmer as the 750 ms fade is nearly done.
    LaunchedEffect(Unit) {
        launch { enter.animateTo(1f, tween(750, easing = FastOutSlowInEasing)) }
        launch { kenBurns.animateTo(1.0f, tween(5200, easing = FastOutSlowInEasing)) }
        launch {
            // A spring has no fixed duration; the low-bouncy damping lets the logo overshoot full
            // size a little before it settles at 1.
            logoScale.animateTo(
                1f,
                spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow)
            )
        }
        launch { shimmerX.animateTo(1.6f, tween(1600, delayMillis = 620, easing = LinearEasing)) }
        launch { textReveal.animateTo(1f, tween(950, delayMillis = 560, easing = FastOutSlowInEasing)) }
    }

    // Every loop below restarts from its initial value each period, except `dotPulse`, which is
    // set to reverse.
    val transition = rememberInfiniteTransition(label = "school-splash")
    val ringRotation by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "spin"
    )
    val glowPulse by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing)), label = "wave"
    )
    // The upper bound is about 2π, so one 9 s period is a full turn of the `cos`/`sin` used for
    // the orbs, and the wrap back to 0 is nearly seamless.
    val orbPhase by transition.animateFloat(
        0f, 6.283f,
        infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "drift"
    )
    // The range −0.4 to 1.1 of bar width means the 0.38-wide band starts just past the left edge
    // (its end at −0.02) and finishes beyond the right edge, so each pass enters and leaves
    // cleanly.
    val progressSweep by transition.animateFloat(
        -0.4f, 1.1f,
        infiniteRepeatable(tween(1300, easing = LinearEasing)), label = "bar"
    )
    // In reverse mode the value goes 0.6 → 1 → 0.6, with each leg taking 1400 ms.
    val dotPulse by transition.animateFloat(
        0.6f, 1f,
        infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "breathe"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(primary, deep)))
    ) {
        // Image de fond de l'école (splashUrl) — plein écran + léger zoom animé.
        if (splashUrl != null) {
            AsyncImage(
                model = splashUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // These values are read inside the layer block, so each animation frame
                        // only updates the layer, without recomposing the `AsyncImage`.
                        scaleX = kenBurns.value
                        scaleY = kenBurns.value
                        alpha = enter.value
                    }
            )
            // Voile pour garder le logo et le texte lisibles par-dessus la photo.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.25f),
                                primary.copy(alpha = 0.35f),
                                deep.copy(alpha = 0.92f)
                            )
                        )
                    )
            )
        }

        // Orbes lumineuses qui dérivent doucement (donne de la vie au fond).
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = enter.value }) {
            // Each orb centre moves on a small ellipse. The first circles (20%, 18%) of the canvas
            // with radii of 8% of width and 5% of height; the second circles (85%, 72%) with 6%
            // radii. At phase 0 the first centre sits at (28%, 18%). Orb radii scale with width
            // only.
            val o1x = size.width * (0.2f + 0.08f * cos(orbPhase))
            val o1y = size.height * (0.18f + 0.05f * sin(orbPhase))
            val o2x = size.width * (0.85f + 0.06f * sin(orbPhase))
            val o2y = size.height * (0.72f + 0.06f * cos(orbPhase))
            // The gradient's centre and radius match the circle's, so the colour fades to fully
            // transparent exactly at the rim.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent.copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(o1x, o1y),
                    radius = size.width * 0.55f
                ),
                radius = size.width * 0.55f,
                center = Offset(o1x, o1y)
            )
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color.White.copy(alpha = 0.14f), Color.Transparent),
                    center = Offset(o2x, o2y),
                    radius = size.width * 0.5f
                ),
                radius = size.width * 0.5f,
                center = Offset(o2x, o2y)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With a photo, the top spacer weighs 1.2 against the bottom spacer's 1, which places
            // the logo group slightly lower.
            Spacer(modifier = Modifier.weight(if (splashUrl != null) 1.2f else 1f))

            // ── Logo : halo + anneau lumineux + reflet ──────────────────────────
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(196.dp)) {
                // Halo pulsant
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // `maxR` is half the shorter side of the 196 dp box. The halo ring grows from
                    // 62% to 100% of `maxR` while its alpha drops from 0.35 to 0, also scaled by
                    // `enter`. Example: `glowPulse` 0.5 gives radius 0.81·`maxR` and alpha 0.175
                    // once `enter` is 1.
                    val maxR = size.minDimension / 2f
                    drawCircle(
                        color = Color.White.copy(alpha = enter.value * (0.35f * (1f - glowPulse))),
                        radius = maxR * (0.62f + 0.38f * glowPulse),
                        style = Stroke(width = 2.dp.toPx())
                    )
                    // Anneau balayant en rotation
                    val sweep = Brush.sweepGradient(
                        listOf(Color.Transparent, accent, Color.White, Color.Transparent)
                    )
                    // The arc spans 300°, leaving a 60° gap, and is inset 9% on each side (82% of
                    // the box). Rotating the whole draw around the centre turns the arc and its
                    // sweep gradient together, once every 2.2 s.
                    rotate(ringRotation, pivot = center) {
                        drawArc(
                            brush = sweep,
                            startAngle = 0f,
                            sweepAngle = 300f,
                            useCenter = false,
                            topLeft = Offset(size.width * 0.09f, size.height * 0.09f),
                            size = Size(size.width * 0.82f, size.height * 0.82f),
                            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                        )
                    }
                }

                // Modifier order matters here. `graphicsLayer` comes first, so scale and fade
                // apply to the whole disc. `clip` precedes `background` and `drawWithContent`, so
                // both the white fill and the shimmer are cut to the circle.
                Box(
                    modifier = Modifier
                        .size(132.dp)
                        .graphicsLayer {
                            scaleX = logoScale.value
                            scaleY = logoScale.value
                            alpha = enter.value
                        }
                        .clip(CircleShape)
                        .background(Color.White)
                        .drawWithContent {
                            // The content is drawn first so the highlight paints over the logo or
                            // monogram. The band is a diagonal gradient 0.6 widths long, centred
                            // at `shimmerX` × width. At −0.6 it spans −0.9…−0.3 and at 1.6 it
                            // spans 1.3…1.9, so it starts and ends outside the disc.
                            drawContent()
                            // Reflet qui glisse sur le logo
                            val bandCenter = size.width * shimmerX.value
                            drawRect(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.75f),
                                        Color.Transparent
                                    ),
                                    start = Offset(bandCenter - size.width * 0.3f, 0f),
                                    end = Offset(bandCenter + size.width * 0.3f, size.height)
                                )
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Uses `sigle`, else `name`, keeps the first three characters in upper case,
                    // and falls back to "EM" if both are blank. Example: a blank `sigle` with
                    // `name` "lycée x" gives "LYC".
                    val monogram = brand.sigle.ifBlank { brand.name }.take(3).uppercase().ifBlank { "EM" }

                    // Pendant le chargement (et si pas de logoUrl) : monogramme en fond.
                    // Dans un AsyncImage, ``error`` ne s'affiche qu'en cas d'échec, pas
                    // pendant le chargement : on fait donc un fondu monogramme → logo.
                    var imageReady by remember(logoUrl) { mutableStateOf(false) }
                    // `imageReady` is remembered per `logoUrl`, so a new URL restarts this 450 ms
                    // fade from 0.
                    val imageAlpha by animateFloatAsState(
                        targetValue = if (imageReady) 1f else 0f,
                        animationSpec = tween(450),
                        label = "logo"
                    )
                    // The monogram layer uses the complementary alpha, giving a crossfade, and is
                    // removed from composition once the logo is fully opaque. If loading fails,
                    // `imageReady` stays false, so the monogram stays and the image layer remains
                    // invisible.
                    if (imageAlpha < 1f) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer { alpha = 1f - imageAlpha }
                                .background(Brush.linearGradient(listOf(primary, deep))),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = monogram,
                                color = Color.White.copy(alpha = 0.55f + 0.45f * dotPulse),
                                fontSize = 34.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                    // `onSuccess` both starts the crossfade and releases the gate, while `onError`
                    // only releases the gate. The else branch releases it from a `SideEffect`,
                    // that is, after a successful composition, because there is nothing to load.
                    if (logoUrl != null) {
                        AsyncImage(
                            model = logoUrl,
                            contentDescription = brand.name,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(18.dp)
                                .graphicsLayer { alpha = imageAlpha },
                            onSuccess = { imageReady = true; SplashGate.ready = true },
                            onError = { SplashGate.ready = true }
                        )
                    } else {
                        // Pas de logo dédié → rien à attendre : l'identité est servie par
                        // le monogramme + le nom de l'école, on libère l'app tout de suite.
                        SideEffect { SplashGate.ready = true }
                    }
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // ── Nom de l'école : révélation mot par mot ─────────────────────────
            val words = brand.name.ifBlank { "Mon école" }.split(' ').filter { it.isNotBlank() }
            // The name is split on single spaces and blank pieces are dropped, so repeated spaces
            // create no empty words. A blank name shows "Mon école".
            FlowWords(words = words, progress = textReveal.value)

            if (brand.tagline.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                // The tagline starts fading in only after `textReveal` passes 0.55 and reaches its
                // 0.82 ceiling at 1. Example: 0.775 gives (0.225 / 0.45) × 0.82 = 0.41.
                Text(
                    text = brand.tagline,
                    color = Color.White.copy(
                        alpha = ((textReveal.value - 0.55f) / 0.45f).coerceIn(0f, 1f) * 0.82f
                    ),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    letterSpacing = 0.4.sp
                )
            }

            // This spacer pairs with the top spacer to centre the logo and title block, pushing
            // the bar and footer to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // ── Barre de progression shimmer (donne un signe de vie) ─────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.18f))
                    .drawWithContent {
                        // `p` is the left edge of the highlight band in pixels. The gradient
                        // clamps outside `startX`…`endX`, so the rest of the bar stays
                        // transparent.
                        val p = progressSweep * size.width
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    accent,
                                    Color.White,
                                    Color.Transparent
                                ),
                                startX = p,
                                endX = p + size.width * 0.38f
                            )
                        )
                    }
            )

            Spacer(modifier = Modifier.height(14.dp))
            // The text breathes between alpha 0.45 and 0.75.
            Text(
                text = "Préparation de votre espace…",
                color = Color.White.copy(alpha = dotPulse * 0.75f),
                fontSize = 12.sp
            )

            Spacer(modifier = Modifier.height(18.dp))
            // The version suffix is added only when a non-blank version is passed in.
            Text(
                text = "Propulsé par Edu Manage Pro" + if (version.isNotBlank()) " · v$version" else "",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 11.sp
            )
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

/** Affiche les mots un à un (effet typing/reveal), chacun glissant depuis le bas. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowWords(words: List<String>, progress: Float) {
    // Word i fades in over the progress window [i/(n+2), (i+2)/(n+2)], so neighbouring windows
    // overlap. Example: with n = 3, word 0 appears over 0–0.4 and word 2 over 0.4–0.8. The last
    // word completes at (n+1)/(n+2), before progress reaches 1.
    val n = words.size.coerceAtLeast(1)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        words.forEachIndexed { i, word ->
            // Chaque mot apparaît sur une fenêtre de la progression globale.
            val local = ((progress * (n + 2) - i) / 2f).coerceIn(0f, 1f)
            val a = local
            Text(
                text = word,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp,
                modifier = Modifier.graphicsLayer {
                    alpha = a
                    // While it fades in, each word rises by up to 22 dp, landing in place at full
                    // opacity.
                    translationY = (1f - a) * 22.dp.toPx()
                }
            )
        }
    }
}
