/*
 * Draws the login screen's animated visuals and turns role strings into display descriptors. The
 * six-entry ACCESS_ROLES list feeds two things: the icons that orbit the drawn QR-style gate, and
 * the lookups in accessRoleFor. AccessAurora and AccessOrbit redraw every frame from infinite
 * transitions. AccessRecognition instead plays a ring, a check mark and a text reveal once, in
 * order, and then calls back. The small modifiers and composables at the end supply glass panels,
 * a moving shimmer band, pill badges and spacers.
 */
package com.dortarel.edumanage.ui.screens.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FactCheck
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.CoPresent
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.SupervisorAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * The order of this list matters: accessRoleFor reads entries by position 0 to 5. AccessOrbit also
 * spaces icons 360 / size degrees apart, which gives 60 degrees each for six entries. Reordering
 * or resizing the list changes both.
 */
val ACCESS_ROLES = listOf(
    AccessRole("student", "Élève", Icons.Rounded.School, AccessColors.sky),
    AccessRole("parent", "Parent", Icons.Rounded.FamilyRestroom, AccessColors.rose),
    AccessRole("teacher", "Enseignant", Icons.Rounded.CoPresent, AccessColors.mint),
    AccessRole("admin", "Direction", Icons.Rounded.AdminPanelSettings, AccessColors.violet),
    AccessRole("comptable", "Comptabilité", Icons.Rounded.AccountBalanceWallet, AccessColors.amber),
    AccessRole("evaluator", "Évaluateur", Icons.AutoMirrored.Rounded.FactCheck, AccessColors.cyan),
)

/**
 * Several aliases map onto one list entry. For example, "caissier" returns the Comptabilité entry.
 * The secretary, promoteur and supervisor descriptors are built fresh on each call and are not in
 * ACCESS_ROLES, so they never appear in the orbit. The supervisor flag only matters for
 * "evaluator", so accessRoleFor("teacher", true) still gives Enseignant. Any unmatched string,
 * including "admin" and the empty string, falls through to index 3, Direction.
 */
fun accessRoleFor(role: String, supervisor: Boolean = false): AccessRole = when (role) {
    "student" -> ACCESS_ROLES[0]
    "parent" -> ACCESS_ROLES[1]
    "teacher" -> ACCESS_ROLES[2]
    "secretaire", "secretary" -> AccessRole("secretary", "Secrétariat", Icons.Rounded.AdminPanelSettings, AccessColors.violet)
    "comptable", "accountant", "caissier" -> ACCESS_ROLES[4]
    "promoteur" -> AccessRole("promoteur", "Promoteur", Icons.Rounded.EmojiEvents, AccessColors.amber)
    "evaluator" -> if (supervisor) AccessRole("supervisor", "Superviseur", Icons.Rounded.SupervisorAccount, AccessColors.cyan) else ACCESS_ROLES[5]
    else -> ACCESS_ROLES[3]
}

// ---------------------------------------------------------------------------
// Aurore boréale + constellation (fond vivant entièrement dessiné)
// ---------------------------------------------------------------------------
@Composable
fun AccessAurora(modifier: Modifier = Modifier) {
    // One transition drives both values, so they stay in step with each other.
    val transition = rememberInfiniteTransition(label = "aurora")
    // Reverse mode makes the blobs glide from 0 to 1 over 14 s and back again, with no jump at the
    // turn.
    val drift by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(14000, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "drift",
    )
    // twinkle restarts at 0 every 3.2 s. The per-star offset below keeps the stars from pulsing in
    // unison.
    val twinkle by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(3200, easing = LinearEasing)),
        label = "twinkle",
    )

    // Positions come from the index through modular arithmetic, so the layout is the same on every
    // composition. For i = 1 the star sits at x 0.73, y 0.48 with radius 0.95 dp. Radii run from
    // 0.6 dp (i % 5 == 0) to 2.0 dp (i % 5 == 4).
    val stars = remember {
        List(46) { i ->
            Triple(((i * 73) % 100) / 100f, ((i * 37 + 11) % 100) / 100f, 0.6f + (i % 5) * 0.35f)
        }
    }

    // The gradient is painted first so that the blobs and stars land on top of it.
    Canvas(modifier.fillMaxSize()) {
        drawRect(
            Brush.verticalGradient(
                listOf(
                    AccessColors.night,
                    AccessColors.deep,
                    Color(0xFF0A2C74),
                )
            )
        )
        val w = size.width
        val h = size.height

        // The gradient fades from the colour at 0.42 alpha in the centre to transparent at r. The
        // circle's radius equals r, so the blob has no visible edge.
        fun blob(cx: Float, cy: Float, r: Float, color: Color) {
            drawCircle(
                Brush.radialGradient(
                    colors = listOf(color.copy(alpha = 0.42f), Color.Transparent),
                    center = Offset(cx, cy),
                    radius = r,
                ),
                r,
                Offset(cx, cy),
            )
        }
        // drift moves each blob along a short diagonal. This first one travels from 0.15w to 0.40w
        // horizontally. Blob radii scale with the width, so they overlap on any screen size.
        blob(w * (0.15f + drift * 0.25f), h * (0.18f + drift * 0.08f), w * 0.75f, AccessColors.royal)
        blob(w * (0.95f - drift * 0.30f), h * (0.45f + drift * 0.10f), w * 0.65f, AccessColors.violet)
        blob(w * (0.35f + drift * 0.30f), h * (0.95f - drift * 0.08f), w * 0.80f, AccessColors.cyan.copy(alpha = 0.7f))

        // The phase (twinkle + i * 0.137) mod 1 is turned into a sine and mapped to 0..1, which
        // gives star alpha from 0.15 to 0.70. The y coordinate is multiplied by 0.75, which keeps
        // every star in the upper three quarters of the screen.
        stars.forEachIndexed { i, (sx, sy, r) ->
            val pulse = 0.5f + 0.5f * sin((twinkle + i * 0.137f) % 1f * 2f * PI.toFloat())
            drawCircle(
                Color.White.copy(alpha = 0.15f + 0.55f * pulse),
                radius = r.dp.toPx(),
                center = Offset(sx * w, sy * h * 0.75f),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Orbite de la flotte — les 6 rôles gravitent autour du portail
// ---------------------------------------------------------------------------
@Composable
fun AccessOrbit(modifier: Modifier = Modifier, fast: Boolean = false) {
    // fast shortens one full revolution from 26 s to 9 s.
    val transition = rememberInfiniteTransition(label = "orbit")
    val angle by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(if (fast) 9000 else 26000, easing = LinearEasing)),
        label = "angle",
    )
    // Reverse mode moves the scan line down and then back up, with eased ends.
    val sweep by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "sweep",
    )
    // pulse wraps from 1 to 0 and feeds two halos that run half a cycle apart.
    val pulse by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "pulse",
    )

    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Taking the smaller side makes the drawing square so it fits either orientation. The icon
        // ring sits at 40% of that side.
        val size = minOf(maxWidth, maxHeight)
        val ringRadius = size * 0.40f

        // Le portail et les icônes orbitantes superposés (même centre)
        Canvas(Modifier.size(size)) {
            val cx = this.size.width / 2f
            val cy = this.size.height / 2f
            // The same Dp radius is converted here for drawing and used below for the icon
            // offsets, so the dashed ring passes through the icon centres.
            val orbit = ringRadius.toPx()

            // Halos pulsés
            repeat(2) { k ->
                val phase = (pulse + k * 0.5f) % 1f
                // Each halo grows from 0.55 to 1.05 of the orbit radius while fading from 0.35
                // alpha to 0. At phase 0.5 it is 0.8 × orbit wide at 0.175 alpha.
                drawCircle(
                    AccessColors.sky.copy(alpha = (1f - phase) * 0.35f),
                    radius = orbit * (0.55f + phase * 0.5f),
                    center = Offset(cx, cy),
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
            // Anneau pointillé
            drawCircle(
                Color.White.copy(alpha = 0.10f),
                radius = orbit,
                center = Offset(cx, cy),
                style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 10f))),
            )

            // --- Le portail : iris vitré ---
            val gate = orbit * 0.92f
            // The gate is a square 92% of the orbit radius on a side, centred on the canvas.
            // gateRect holds its top-left corner.
            val gateRect = Offset(cx - gate / 2f, cy - gate / 2f)
            // fond du portail
            drawRoundRect(
                Brush.linearGradient(
                    colors = listOf(Color(0x332F80FF), Color(0x2222D3EE)),
                    start = gateRect,
                    end = gateRect + Offset(gate, gate),
                ),
                topLeft = gateRect,
                size = Size(gate, gate),
                cornerRadius = CornerRadius(gate * 0.16f),
            )
            // jambages d'arche aux 4 coins
            val arm = gate * 0.24f
            val stroke = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
            // Each corner is paired with a sign pair that points inward. The path runs in along
            // one edge, curves through the corner with a quadratic, and runs out along the other
            // edge. For top-left (1, 1) it starts arm below the corner and ends arm to its right.
            listOf(
                gateRect to (1f to 1f),
                (gateRect + Offset(gate, 0f)) to (-1f to 1f),
                (gateRect + Offset(0f, gate)) to (1f to -1f),
                (gateRect + Offset(gate, gate)) to (-1f to -1f),
            ).forEach { (corner, sign) ->
                val (sx, sy) = sign
                val path = Path().apply {
                    moveTo(corner.x, corner.y + sy * arm)
                    lineTo(corner.x, corner.y + sy * gate * 0.12f)
                    quadraticTo(corner.x, corner.y, corner.x + sx * gate * 0.12f, corner.y)
                    lineTo(corner.x + sx * arm, corner.y)
                }
                drawPath(path, Color.White, style = stroke)
            }
            // motif de code QR : empreinte fantôme
            val grid = gate * 0.20f
            // The 9 × 9 grid sits inside a margin of 20% of the gate on every side, so it spans
            // 60% of the gate. Each dot fills 80% of its cell, inset 10%.
            val cell = (gate - grid * 2f) / 9f
            for (r in 0 until 9) for (c in 0 until 9) {
                // The three 3 × 3 corner blocks (top-left, top-right, bottom-left) get a fixed
                // outline-and-centre pattern drawn brighter. Every other cell is on when (r*7 +
                // c*13 + r*c) % 5 < 2, so the pattern never changes between frames. For example, r
                // = 3, c = 4 gives 85 % 5 = 0, so that cell is on.
                val ghost = (r < 3 && c < 3) || (r < 3 && c >= 6) || (r >= 6 && c < 3)
                val on = if (ghost) (r % 6 == 0 || c % 6 == 0 || r % 6 == 2 || c % 6 == 2 || (r % 6 == 1 && c % 6 == 1)) else ((r * 7 + c * 13 + r * c) % 5 < 2)
                if (on) drawRoundRect(
                    Color.White.copy(alpha = if (ghost) 0.9f else 0.55f),
                    topLeft = Offset(gateRect.x + grid + c * cell + cell * 0.1f, gateRect.y + grid + r * cell + cell * 0.1f),
                    size = Size(cell * 0.8f, cell * 0.8f),
                    cornerRadius = CornerRadius(cell * 0.25f),
                )
            }
            // balayage lumineux
            val sweepY = gateRect.y + gate * (0.12f + sweep * 0.76f)
            // sweepY ranges from 12% to 88% of the gate height. A glow band 18% of the gate tall
            // sits above the line and brightens toward it.
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, AccessColors.cyan.copy(alpha = 0.45f)), startY = sweepY - gate * 0.18f, endY = sweepY),
                topLeft = Offset(gateRect.x + gate * 0.06f, sweepY - gate * 0.18f),
                size = Size(gate * 0.88f, gate * 0.18f),
            )
            // The horizontal gradient is brightest mid-gate and transparent at the gate edges, so
            // the line's ends fade out.
            drawLine(
                Brush.horizontalGradient(listOf(Color.Transparent, AccessColors.cyan, Color.White, AccessColors.cyan, Color.Transparent), gateRect.x, gateRect.x + gate),
                start = Offset(gateRect.x + gate * 0.04f, sweepY),
                end = Offset(gateRect.x + gate * 0.96f, sweepY),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // Les six rôles gravitent
        ACCESS_ROLES.forEachIndexed { index, role ->
            val a = (angle + index * 360f / ACCESS_ROLES.size) * (PI / 180.0)
            // Each icon's angle is the shared rotation plus 60 degrees per index, converted to
            // radians. x and y are Dp offsets from the centre, turned into pixels inside the
            // offset lambda.
            val x = (cos(a).toFloat() * ringRadius)
            val y = (sin(a).toFloat() * ringRadius)
            // depth maps sin from -1..1 to 0..1. Icons lower on screen count as nearer: scale runs
            // from 0.82 to 1.0 and alpha from about 0.92 to 1.0. At the bottom (90 degrees) an
            // icon is drawn at full size and opacity.
            val depth = (sin(a).toFloat() + 1f) / 2f // avant/arrière pour simuler la 3D
            val s = 0.82f + depth * 0.18f
            Box(
                Modifier
                    .offset { IntOffset(x.roundToPx(), y.roundToPx()) }
                    .graphicsLayer { scaleX = s; scaleY = s; alpha = 0.55f + s * 0.45f }
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(role.color, role.color.copy(alpha = 0.65f))))
                    .border(1.5.dp, Color.White.copy(alpha = 0.55f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The role label doubles as the content description for accessibility.
                Icon(role.icon, role.label, Modifier.size(22.dp), tint = Color.White)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Outils réutilisés
// ---------------------------------------------------------------------------
fun Modifier.accessGlass(corner: Int = 22): Modifier = this
    .clip(RoundedCornerShape(corner.dp))
    .background(Brush.verticalGradient(listOf(Color(0x2EFFFFFF), Color(0x14FFFFFF))))
    .border(1.dp, AccessColors.glassLine, RoundedCornerShape(corner.dp))

/**
 * Each animateTo suspends until it finishes, so the ring spring, the 420 ms check, the 360 ms
 * reveal and the 650 ms hold run strictly one after another before onDone. If the composable
 * leaves composition first, the effect's coroutine is cancelled and onDone is not called.
 */
@Composable
fun AccessRecognition(role: AccessRole, name: String, onDone: () -> Unit) {
    val ring = remember { Animatable(0f) }
    val check = remember { Animatable(0f) }
    val reveal = remember { Animatable(0f) }

    LaunchedEffect(role.key, name) {
        ring.animateTo(1f, spring(stiffness = Spring.StiffnessLow, dampingRatio = Spring.DampingRatioMediumBouncy))
        check.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
        reveal.animateTo(1f, tween(360))
        delay(650)
        onDone()
    }

    Box(
        Modifier.fillMaxSize().background(AccessColors.night.copy(alpha = 0.78f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(168.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Every shape scales with ring.value. The bouncy spring can push it past 1,
                    // which briefly enlarges the disc beyond half the box. The +1 keeps the
                    // gradient radius above zero at the start, when ring.value is 0.
                    val r = (size.minDimension / 2f) * ring.value
                    drawCircle(
                        Brush.radialGradient(
                            listOf(role.color.copy(alpha = 0.55f), Color.Transparent),
                            center = center,
                            radius = r * 1.05f + 1f,
                        ),
                        radius = r * 1.05f + 1f,
                        center = center,
                    )
                    drawCircle(role.color, radius = r * 0.62f, center = center)
                    drawCircle(Color.White.copy(alpha = 0.9f), radius = r * 0.62f, center = center, style = Stroke(width = 3.dp.toPx()))
                    // The check mark's three points are given relative to r, so the mark grows
                    // with the ring.
                    val p = Path().apply {
                        moveTo(center.x - r * 0.24f, center.y + r * 0.02f)
                        lineTo(center.x - r * 0.06f, center.y + r * 0.20f)
                        lineTo(center.x + r * 0.28f, center.y - r * 0.18f)
                    }
                    // getSegment copies only the first check.value fraction of the path's length.
                    // At 0 nothing is drawn; at 1 the full mark appears, so the check is drawn as
                    // if by a pen stroke.
                    val measure = PathMeasure().apply { setPath(p, false) }
                    val drawn = Path()
                    measure.getSegment(0f, measure.length * check.value, drawn, true)
                    drawPath(drawn, Color.White, style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round))
                }
                // The role badge scales up from 0 with reveal, so it appears in the last step
                // together with the text.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(14.dp)
                        .graphicsLayer { scaleX = reveal.value; scaleY = reveal.value }
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) { Icon(role.icon, null, Modifier.size(26.dp), tint = role.color) }
            }
            Spacer(Modifier.height(18.dp))
            // The text fades in while sliding up from 30 px below its resting place.
            Column(
                Modifier.graphicsLayer { alpha = reveal.value; translationY = (1f - reveal.value) * 30f },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label is lowercased, for example "Espace élève reconnu".
                Text(
                    "Espace ${role.label.lowercase()} reconnu",
                    color = AccessColors.textSoft,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A blank name, including one with only spaces, shows just the greeting without
                // the comma.
                Text(
                    if (name.isBlank()) "Bienvenue" else "Bienvenue, $name",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            }
        }
    }
}

/**
 * The caller drives progress. Moving it from 0 to 1 carries the band centre from -0.3w to 1.3w, so
 * the band starts and ends outside the view. At 0.5 it sits mid-width. drawBehind paints the band
 * under the modified content.
 */
fun Modifier.accessShimmer(progress: Float): Modifier = drawBehind {
    val band = size.width * 0.25f
    val x = size.width * (-0.3f + progress * 1.6f)
    drawRect(
        Brush.linearGradient(
            listOf(Color.Transparent, Color.White.copy(alpha = 0.28f), Color.Transparent),
            start = Offset(x - band, 0f),
            end = Offset(x + band, size.height),
        )
    )
}

/**
 * RoundedCornerShape(50) sets 50 percent corners, which makes a capsule. The colour is applied
 * lightly to the fill (0.18 alpha) and more strongly to the border (0.45).
 */
@Composable
fun AccessBadge(text: String, color: Color) {
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.18f))
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp)
    ) { Text(text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * The height is taken as a plain Int in dp. Filling the width lets the spacer stretch across its
 * parent.
 */
@Composable
fun AccessSpacer(height: Int) = Spacer(Modifier.height(height.dp).fillMaxWidth())
