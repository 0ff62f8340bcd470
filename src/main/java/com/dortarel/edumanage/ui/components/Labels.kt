package com.dortarel.edumanage.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.dortarel.edumanage.ui.theme.EduColors

/**
 * Section heading with an optional icon and a muted trailing note (a count, a caption…). The other
 * parameter names are the forms callers use for the title and the note.
 */
@Composable
fun EduSectionTitle(
    text: String = "",
    trailing: String? = null,
    icon: ImageVector? = null,
    title: String = text,
    count: String? = trailing,
    caption: String? = count,
    actionText: String? = caption,
    action: String? = actionText,
    badge: String? = action,
    subtitle: String? = badge,
) {
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        icon?.let { Icon(it, contentDescription = null, tint = EduColors.Primary, modifier = Modifier.size(18.dp)) }
        Text(title, color = EduColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        subtitle?.let { Text(it, color = EduColors.TextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** Form section heading with its explanation. */
@Composable
fun EduSectionHeader(title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(title, color = EduColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = EduColors.TextMuted, fontSize = 12.sp) }
    }
}

/** Small rounded label tinted with its colour. label, tint and tone are the other names used. */
@Composable
fun EduStatusPill(text: String = "", color: Color = EduColors.Primary, label: String = text, tint: Color = color, tone: Color = tint) {
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(tone.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = tone,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** Count or short status badge. */
@Composable
fun EduBadge(text: String, color: Color = EduColors.Primary) = EduStatusPill(text, color)

/** Inline tag beside a title. */
@Composable
fun EduTag(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Tappable tag. */
@Composable
fun MiniPill(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Initials on a soft disc of their colour. */
@Composable
fun EduAvatar(initials: String, size: Dp = 40.dp, color: Color = EduColors.Primary) {
    Box(Modifier.size(size).clip(CircleShape).background(color.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        Text(initials.uppercase(), color = color, fontSize = (size.value * 0.36f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Round photo of a person, showing the initials of the name while loading, on error or without a
 * photo. photo, tint and fallbackTint are the other names callers use.
 */
@Composable
fun EduPersonAvatar(
    name: String,
    imageUrl: String? = null,
    size: Dp = 40.dp,
    color: Color = EduColors.Primary,
    photo: String? = imageUrl,
    tint: Color = color,
    fallbackTint: Color = tint,
) {
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }
    if (photo.isNullOrBlank()) {
        EduAvatar(initials, size, fallbackTint)
    } else {
        SubcomposeAsyncImage(
            model = photo,
            contentDescription = name,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
            loading = { EduAvatar(initials, size, fallbackTint) },
            error = { EduAvatar(initials, size, fallbackTint) },
        )
    }
}

/** Thin separator in the border colour. */
@Composable
fun EduDivider() = HorizontalDivider(color = EduColors.Border, thickness = 1.dp)

/**
 * Labelled horizontal bar filled to ratio (0..1), with its value on the right and an optional line
 * below. progress and hint are the other names callers use for ratio and subtitle.
 */
@Composable
fun EduValueBar(
    label: String,
    value: String,
    ratio: Float = 0f,
    color: Color = EduColors.Primary,
    subtitle: String? = null,
    progress: Float = ratio,
    hint: String? = subtitle,
) {
    val fill by animateFloatAsState(progress.coerceIn(0f, 1f), label = "valueBar")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = EduColors.TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(EduColors.SurfaceMuted)) {
            Box(Modifier.fillMaxWidth(fill).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(color))
        }
        hint?.let { Text(it, color = EduColors.TextMuted, fontSize = 11.sp) }
    }
}

/** Risk bar: value against max, with the pupil count below. */
@Composable
fun EduRiskBar(label: String, value: Number, eleves: Int, max: Number) {
    val ratio = if (max.toDouble() > 0) (value.toDouble() / max.toDouble()).toFloat() else 0f
    val shown = value.toDouble().let { if (it % 1.0 == 0.0) it.toLong().toString() else "%.1f".format(it) }
    EduValueBar(label, shown, ratio, EduColors.Rose, subtitle = "$eleves élève(s)")
}

/** Bar of an average out of 20: green from 14, amber from 10, red below; a dash without average. */
@Composable
fun EduGradeBar(label: String, avg: Double?, key: Any? = null) = androidx.compose.runtime.key(key) {
    val color = when {
        avg == null -> EduColors.Slate
        avg >= 14 -> EduColors.Green
        avg >= 10 -> EduColors.Amber
        else -> EduColors.Red
    }
    EduValueBar(label, avg?.let { "%.2f/20".format(it) } ?: "—", ((avg ?: 0.0) / 20).toFloat(), color)
}
