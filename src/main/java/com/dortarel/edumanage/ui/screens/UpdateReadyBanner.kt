/*
 * Shows a bottom banner while a downloaded update is waiting to be installed, and hides it when
 * the caller passes null. The nullable ReadyUpdate alone decides visibility. The banner never
 * hides itself: tapping Installer or Plus tard only invokes onInstall or onLater, and the caller
 * must clear ready to dismiss it. One infinite transition drives two looping effects on the icon,
 * an expanding ring and a bobbing rocket.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.update.ReadyUpdate

/**
 * "Nouvelle version prête" — la mise à jour est déjà téléchargée et vérifiée :
 * l'installation se lance au tap. Bandeau discret en bas d'écran (anneau
 * d'impulsion + fusée, teinte bleue), avec un "Plus tard" évident.
 */
@Composable
fun UpdateReadyBanner(
    ready: ReadyUpdate?,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // The Box fills the whole area only so that BottomCenter alignment can pin the banner to the
    // bottom edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The slide lambdas return the full height, so the banner enters from just below its
        // resting place and leaves the same way: a bouncy spring on entry, a 260 ms tween on exit.
        AnimatedVisibility(
            visible = ready != null,
            enter = slideInVertically(
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
            ) { it } + fadeIn(),
            exit = slideOutVertically(tween(260)) { it } + fadeOut(),
        ) {
            // The transition is created inside the visible content, so both loops run only while
            // the banner is composed.
            val pulse = rememberInfiniteTransition(label = "ready")
            // The ring animation runs 0 to 1 every 1800 ms, and Restart makes it jump back to 0
            // instead of shrinking, so each pulse starts fresh.
            val ring by pulse.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Restart), label = "pulse",
            )
            // Reverse turns this into a 1200 ms rise followed by a 1200 ms fall, so the rocket
            // bobs continuously.
            val fly by pulse.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Reverse), label = "lift",
            )
            // Order matters: the outer padding and navigation bar inset come before the size
            // limits, so the card fills the width up to 560 dp. The shadow is drawn before the
            // clip so it is not cut off, and the gradient comes after the clip so it stays
            // rounded.
            Row(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(14.dp)
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .shadow(18.dp, RoundedCornerShape(22.dp),
                        ambientColor = Color(0x660B2A5B), spotColor = Color(0x550B2A5B))
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.linearGradient(listOf(
                        Color(0xFF052A73), Color(0xFF0B52D6), Color(0xFF0E7FCF))))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Icône : coque blanche + fusée prête, entourée d'un anneau d'impulsion.
                Box(Modifier.size(50.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        val c = center
                        // For example, at ring 0 the stroke is 0.45 alpha with radius 0.6 × 25 =
                        // 15 dp. At ring 0.5 it is 0.225 alpha at 20 dp, and at ring 1 it is
                        // invisible at 25 dp, the edge of the 50 dp box.
                        drawCircle(
                            color = Color.White.copy(alpha = (1f - ring) * 0.45f),
                            radius = size.minDimension / 2f * (0.6f + ring * 0.4f),
                            center = c,
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null contentDescription keeps the icon out of accessibility, since the
                        // texts carry the meaning. graphicsLayer shifts it up by as much as 3 dp
                        // without relayout, following fly.
                        Icon(
                            imageVector = Icons.Rounded.RocketLaunch,
                            contentDescription = null,
                            modifier = Modifier
                                .size(22.dp)
                                .graphicsLayer { translationY = -3.dp.toPx() * fly },
                            tint = Color.White,
                        )
                    }
                }

                // weight(1f) gives this column all leftover width, which pushes the Installer
                // button to the trailing edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text("Nouvelle version prête", color = Color.White,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The safe call and orEmpty are needed because the exit animation still
                    // composes this content after ready has turned null. During that phase the
                    // version part is simply empty.
                    Text("Edu Manage Pro ${ready?.versionName.orEmpty()} est téléchargée et vérifiée.",
                        color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                    // Clipping before clickable keeps the ripple rounded. The padding after
                    // clickable enlarges the touch area without moving the text.
                    Text(
                        text = "Plus tard",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { onLater() }
                            .padding(vertical = 2.dp),
                    )
                }

                // RoundedCornerShape(50) is a 50 percent corner radius, so the button is always
                // pill-shaped whatever its height.
                Text(
                    text = "Installer",
                    color = Color(0xFF0B52D6),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                        .clickable(role = Role.Button) { onInstall() }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}
