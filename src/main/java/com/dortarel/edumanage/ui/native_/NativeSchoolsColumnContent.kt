/*
 * Builds the school picker's scrolling content inside a caller-provided ColumnScope: an animated
 * hero banner, the search field, an optional error notice and section title, one selectable card
 * per school, an empty message, and an optional support call-to-action. All state is hoisted: the
 * caller owns the query, the loading flag, the school list and the selected id, and receives
 * events through onQuery, onRetry, onSelect and onSupport. Children are emitted straight into the
 * receiver column in a fixed order, so their on-screen order is the order of the code.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the school picker page: hero banner, search, the list of schools,
 * the [onSupport] CTA for a school that does not appear, loader/error/empty states.
 */
@Composable
internal fun ColumnScope.NativeSchoolsColumnContent(
    query: String,
    onQuery: (String) -> Unit,
    error: String?,
    onRetry: (() -> Unit)?,
    recentTitle: String?,
    loading: Boolean,
    schools: List<NativeSchool>,
    emptyHint: String?,
    onSupport: (() -> Unit)?,
    selected: String?,
    onSelect: (NativeSchool) -> Unit,
) {
    // One infinite transition drives the banner icon's float. floatY runs from 0 to 1 over 2400
    // ms, then back, because RepeatMode.Reverse is used, so a full up-and-down cycle takes 4800
    // ms.
    val floatTransition = rememberInfiniteTransition(label = "schools")
    val floatY by floatTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2400), repeatMode = RepeatMode.Reverse),
        label = "float",
    )
    // Hero banner: text takes the remaining width through weight(1f), and the icon bubble keeps a
    // fixed 70 dp on the right.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), Color(0xFF0EA5E9))))
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "Trouvez votre\nétablissement",
                color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold, lineHeight = 27.sp,
            )
            Text(
                "L'application s'ouvrira ensuite aux couleurs de votre école.",
                color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
            )
            // The badge appears only when the list is non-empty and counts enabled schools only.
            // With 5 schools of which 3 are enabled it reads "3 établissements disponibles". With
            // exactly 1, or with 0 enabled, the plural "s" is dropped because the check is count >
            // 1.
            if (schools.isNotEmpty()) {
                val enabledCount = schools.count { it.enabled }
                Text(
                    text = "$enabledCount établissement${if (enabledCount > 1) "s" else ""} " +
                        "disponible${if (enabledCount > 1) "s" else ""}",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.18f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        // translationY is set inside graphicsLayer, so the bubble moves without changing layout
        // and nearby text never shifts. At floatY = 0 the offset is 0, and at floatY = 1 it is -6
        // dp, which is 6 dp upward.
        Box(
            Modifier
                .size(70.dp)
                .graphicsLayer { translationY = -6.dp.toPx() * floatY }
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.School, null, tint = Color.White, modifier = Modifier.size(36.dp))
        }
    }
    // The field shows query as given and reports edits through onQuery; the caller must feed the
    // new value back for typing to appear.
    NativeSearchField(query, onQuery, "Nom de l'école, ville…")

    // The notice is shown whenever error is non-null, whatever the loading state or list contents.
    error?.let {
        NativeNotice(it, error = true, onRetry = onRetry)
    }
    recentTitle?.let {
        Text(it, color = NativePalette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
    // The loader is shown only while loading with nothing to show. A refresh over an existing list
    // keeps the current cards visible instead.
    if (loading && schools.isEmpty()) NativeLoading(3)

    // Selection is matched by id, so a null selected marks no card. If two schools share an id,
    // both cards show as selected.
    schools.forEachIndexed { index, school ->
        val isSelected = school.id == selected
        // The selected card eases to 1.02 scale with a bouncy spring, so it briefly overshoots
        // before settling.
        val scale by animateFloatAsState(
            targetValue = if (isSelected) 1.02f else 1f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
            label = "pick",
        )
        // The reveal index is capped at 12, so card 20 passes 12, the same as card 12. The card is
        // clickable with the RadioButton role whether or not the school is enabled, so onSelect
        // also receives disabled schools.
        Row(
            Modifier
                .homeReveal(index.coerceAtMost(12))
                .fillMaxWidth()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Dimming is applied in the same graphicsLayer as the scale, so a disabled
                    // card that is also selected is both scaled and at 0.6 alpha.
                    alpha = if (school.enabled) 1f else 0.6f // "bientôt disponible" : grisé
                }
                .clip(RoundedCornerShape(20.dp))
                .background(
                    if (isSelected) NativePalette.soft(NativePalette.blue) else NativePalette.surface,
                )
                .border(
                    width = if (isSelected) 2.dp else 1.dp,
                    brush = Brush.linearGradient(
                        if (isSelected) {
                            // The selected border is a two-color gradient, drawn 2 dp wide instead
                            // of 1 dp.
                            listOf(NativePalette.blue, Color(0xFF0EA5E9))
                        } else {
                            // Using the same color twice makes the unselected border a flat line
                            // while keeping the brush-based border call.
                            listOf(NativePalette.line, NativePalette.line)
                        },
                    ),
                    shape = RoundedCornerShape(20.dp),
                )
                .clickable(role = Role.RadioButton) { onSelect(school) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            NativeSchoolLogo(school.logo, size = 58.dp)
            // weight(1f) lets the text column shrink, so long names ellipsize after two lines
            // instead of pushing the trailing icon off the card.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    school.name,
                    color = NativePalette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // isNotBlank hides the whole location row, icon included, for an empty or
                // whitespace-only location.
                if (school.location.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Rounded.LocationOn,
                            null,
                            tint = NativePalette.muted,
                            modifier = Modifier.size(13.dp),
                        )
                        Spacer(Modifier.width(3.dp))
                        Text(
                            school.location,
                            color = NativePalette.muted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Statut + année scolaire
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One color feeds both the soft pill background and the ink text, so the
                    // status pill stays consistent: green when enabled, orange otherwise.
                    val statusColor = if (school.enabled) NativePalette.green else NativePalette.orange
                    Text(
                        text = if (school.enabled) "Disponible" else "Bientôt disponible",
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(NativePalette.soft(statusColor))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = NativePalette.ink(statusColor),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The school year is omitted when blank, leaving the status pill alone in the
                    // row.
                    if (school.year.isNotBlank()) {
                        Text(
                            school.year,
                            color = NativePalette.ink(NativePalette.blue),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // Only the check icon carries a content description; the chevron is decorative and
            // passes null.
            if (isSelected) {
                Icon(
                    Icons.Rounded.CheckCircle,
                    contentDescription = "Sélectionné",
                    tint = NativePalette.blue,
                    modifier = Modifier.size(26.dp),
                )
            } else {
                Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
            }
        }
    }
    // The message appears only once loading has finished with no schools, and falls back to a
    // default text when emptyHint is null. With an error and an empty list, both the notice and
    // this message are shown.
    if (!loading && schools.isEmpty()) {
        Text(
            emptyHint ?: "Aucun établissement trouvé.",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = NativePalette.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
    // CTA « votre école ne figure pas ? » -> support.
    if (onSupport != null && !loading) {
        // The support card is shown when a handler is provided and loading is over, even when
        // schools were found. It passes onSupport directly as the click handler.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(NativePalette.soft(NativePalette.orange))
                .clickable(role = Role.Button, onClick = onSupport)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This fixed 42 dp orange icon mirrors the orange tint of the card background.
            NativeIcon(Icons.Rounded.SupportAgent, NativePalette.orange, Modifier.size(42.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("Votre école ne figure pas ?", color = NativePalette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Laissez-nous un message, écrivez-nous sur WhatsApp ou par e-mail : nous vous répondons rapidement.",
                    color = NativePalette.muted, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
            Icon(Icons.Rounded.ChevronRight, null, tint = NativePalette.muted)
        }
    }
    // This trailing 8 dp space is the last child, so it always sits below the support card or the
    // last school card.
    Spacer(Modifier.height(8.dp))
}
