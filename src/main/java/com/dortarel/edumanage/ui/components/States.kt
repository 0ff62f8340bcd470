package com.dortarel.edumanage.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.delay

/**
 * Tinted message strip with its icon; a close button shows when onDismiss is given. text and
 * tone/tint are the other names callers use for the message and the colour.
 */
@Composable
fun EduBanner(
    message: String = "",
    color: Color = EduColors.Primary,
    icon: ImageVector = Icons.Rounded.Info,
    onDismiss: (() -> Unit)? = null,
    text: String = message,
    tone: Color = color,
    tint: Color = tone,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(tint.copy(alpha = 0.10f)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        Text(text, color = EduColors.TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        onDismiss?.let {
            IconButton(onClick = it, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = "Fermer", tint = EduColors.TextMuted, modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Banner shown while message is not null; it hides itself four seconds after each new message
 * and then calls onDismiss.
 */
@Composable
fun EduAutoBanner(
    message: String? = null,
    color: Color = EduColors.Primary,
    icon: ImageVector = Icons.Rounded.Info,
    text: String? = message,
    tint: Color = color,
    accent: Color = tint,
    onDismiss: () -> Unit = {},
) {
    val visible = remember(text) { mutableStateOf(text != null) }
    LaunchedEffect(text) {
        if (text == null) return@LaunchedEffect
        delay(4_000)
        visible.value = false
        onDismiss()
    }
    AnimatedVisibility(visible.value, enter = fadeIn(), exit = fadeOut()) {
        EduAutoBannerBody(text, accent, icon, visible)(this)
    }
}

/** Centred icon, title and explanation for a screen with nothing to show. */
@Composable
fun EduEmptyState(
    title: String,
    message: String = "",
    icon: ImageVector = Icons.Rounded.Inbox,
    description: String = message,
    body: String = description,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        EduIconBadge(icon, color = EduColors.Primary, size = 64.dp)
        Text(title, color = EduColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (body.isNotBlank()) Text(body, color = EduColors.TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** Empty state taking its icon first. */
@Composable
fun EmptyState(icon: ImageVector, title: String, message: String = "") = EduEmptyState(title, message, icon)

/** Spinner with a caption. */
@Composable
fun EduLoading(label: String = "Chargement…") {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator(color = EduColors.Primary, strokeWidth = 3.dp, modifier = Modifier.size(32.dp))
        Text(label, color = EduColors.TextSecondary, fontSize = 13.sp)
    }
}

/**
 * Loader with a caption, an optional detail line and a progress bar: determinate when progress is
 * given, running otherwise. label is the other name callers use for message.
 */
@Composable
fun EduProgressLoader(
    message: String = "",
    detail: String? = null,
    progress: Float? = null,
    label: String = message,
) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, color = EduColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (!detail.isNullOrBlank()) Text(detail, color = EduColors.TextMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        val barModifier = Modifier.width(200.dp).height(4.dp).clip(RoundedCornerShape(2.dp))
        if (progress != null) {
            LinearProgressIndicator(progress = { progress }, modifier = barModifier, color = EduColors.Primary, trackColor = EduColors.SurfaceMuted)
        } else {
            LinearProgressIndicator(modifier = barModifier, color = EduColors.Primary, trackColor = EduColors.SurfaceMuted)
        }
    }
}

/** Dims the screen and shows a spinner with its message while visible. */
@Composable
fun LoadingOverlay(visible: Boolean, message: String = "") {
    if (!visible) return
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.clip(RoundedCornerShape(18.dp)).background(EduColors.Surface).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(color = EduColors.Primary)
            if (message.isNotBlank()) Text(message, color = EduColors.TextPrimary, fontSize = 13.sp)
        }
    }
}

/** Placeholder rows pulsing while a list loads. count is the other name callers use for rows. */
@Composable
fun EduSkeletonList(rows: Int = 4, modifier: Modifier = Modifier, count: Int = rows) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PulsingBox {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(count) {
                    Box(Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(16.dp)).background(EduColors.Skeleton))
                }
            }
        }
    }
}

/** Content whose opacity pulses slowly. */
@Composable
fun PulsingBox(content: @Composable BoxScope.() -> Unit) {
    val alpha by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    Box(Modifier.alpha(alpha), content = content)
}
