package com.dortarel.edumanage.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.theme.EduColors
import kotlinx.coroutines.delay

/** Soft vertical gradient behind a whole screen. */
@Composable
fun EduGradientBackground(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(EduColors.PrimaryTint, EduColors.Background))),
        content = content,
    )
}

/** Screen header: back arrow, optional eyebrow, title and subtitle, then the actions. */
@Composable
fun EduScreenHeader(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    eyebrow: String? = null,
    showBackButton: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showBackButton) {
            IconButton(onClick = onBack, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(EduColors.Surface)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour", tint = EduColors.TextPrimary)
            }
        }
        Column(Modifier.weight(1f)) {
            eyebrow?.let { Text(it.uppercase(), color = EduColors.Primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp) }
            Text(title, color = EduColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = EduColors.TextMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}

/**
 * Screen frame: gradient background, header, then the content column, scrolling unless
 * scrollable is false (the content then fills the rest, e.g. with a weighted LazyColumn).
 * trailing is the other name callers use for actions.
 */
@Composable
fun EduScreenScaffold(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    scrollable: Boolean = true,
    eyebrow: String? = null,
    showBackButton: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = actions,
    content: @Composable ColumnScope.() -> Unit,
) {
    EduGradientBackground {
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
            EduScreenHeader(title, subtitle, onBack, trailing, eyebrow, showBackButton)
            Column(
                Modifier.fillMaxWidth().weight(1f)
                    .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp) else Modifier),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

/**
 * Gradient hero card: a small line (eyebrow, or the title when a value is given), the big value
 * or title, a subtitle, the icon on the right and a row of label/value stats. The other parameter
 * names are the forms callers use for the same parts.
 */
@Composable
fun EduGradientHero(
    title: String? = null,
    value: String? = null,
    subtitle: String? = null,
    icon: ImageVector,
    gradient: List<Color> = listOf(EduColors.NavyDeep, EduColors.Navy, EduColors.Primary),
    stats: List<Pair<String, String>> = emptyList(),
    eyebrow: String? = null,
    kicker: String? = eyebrow,
    label: String? = subtitle,
    colors: List<Color> = gradient,
    iconGradient: List<Color> = colors,
    kpis: List<Pair<String, String>> = stats,
    metrics: List<Pair<String, String>> = kpis,
    chips: List<Pair<String, String>> = metrics,
    details: List<Pair<String, String>> = chips,
    meta: List<Pair<String, String>> = details,
) {
    val top = kicker ?: title.takeIf { value != null }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Brush.linearGradient(iconGradient)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                top?.let { Text(it, color = EduColors.OnAccent.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                (value ?: title)?.let { Text(it, color = EduColors.OnAccent, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2) }
                label?.let { Text(it, color = EduColors.OnAccent.copy(alpha = 0.85f), fontSize = 13.sp) }
            }
            Box(Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = EduColors.OnAccent, modifier = Modifier.size(28.dp))
            }
        }
        if (meta.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                meta.forEach { (name, number) ->
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.14f)).padding(10.dp)) {
                        Text(number, color = EduColors.OnAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(name, color = EduColors.OnAccent.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Content that fades in while rising a little, after delayMillis plus 40 ms per index. delayMs is
 * the other name callers use.
 */
@Composable
fun FadeInUp(delayMillis: Int = 0, delayMs: Int = delayMillis, index: Int = 0, content: @Composable () -> Unit) {
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay((delayMs + index * 40).toLong())
        shown.animateTo(1f, tween(380))
    }
    Box(Modifier.graphicsLayer { alpha = shown.value; translationY = (1f - shown.value) * 16.dp.toPx() }) { content() }
}

/**
 * Column of the items, the first maxAnimated fading in one after another, staggerMs apart. The
 * other parameter names are the forms callers use.
 */
@Composable
fun <T> StaggeredColumn(
    items: List<T>,
    staggerMs: Int = 40,
    maxAnimated: Int = 10,
    spacing: Dp = 10.dp,
    delayMillis: Int = staggerMs,
    staggerDelayMs: Int = delayMillis,
    maxStaggered: Int = maxAnimated,
    gap: Dp = spacing,
    itemContent: @Composable (T) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        items.forEachIndexed { i, item ->
            if (i < maxStaggered) FadeInUp(i * staggerDelayMs) { itemContent(item) } else itemContent(item)
        }
    }
}
