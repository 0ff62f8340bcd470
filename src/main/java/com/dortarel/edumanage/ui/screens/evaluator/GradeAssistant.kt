/*
 * Grades for one evaluation are parsed, checked and summarised into an AssistantReport by
 * analyzeGrades, and GradeAssistantPanel renders that report as a progress ring, three statistics
 * and a tappable list of issues. parseGrade and formatGrade convert between typed text (comma or
 * dot decimals) and display strings, and the analysis and the panel both rely on them. The
 * analysis is a pure function of the entries and the maximum, so it can be recomputed on every
 * edit and passed back in. ProgressRing and ActivityBars are standalone drawing helpers that reuse
 * the same palette and ring drawing style.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Create
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlin.math.roundToInt

// ---------------------------------------------------------------------------
// Grade helpers
// ---------------------------------------------------------------------------

/** Accepts "14,5" / "14.5" / "14". Returns null if unparseable. */
fun parseGrade(text: String): Double? {
    // Trimming first lets " 14,5 " parse. Replacing every comma means "14,5,0" becomes "14.5.0"
    // and fails, so it returns null.
    val clean = text.trim().replace(',', '.')
    // A blank input returns null here without reaching the number parser.
    if (clean.isEmpty()) return null
    return clean.toDoubleOrNull()
}

/** 14.0 -> "14", 14.5 -> "14,5". */
fun formatGrade(v: Double): String {
    // Rounds to two decimals before deciding the format. For example, 14.456 gives 1445.6, which
    // rounds to 1446 and then to 14.46, shown as "14,46".
    val rounded = (v * 100).roundToInt() / 100.0
    // A whole value prints without a decimal part, so 14.0 shows as "14". Any other value keeps
    // its dot notation with the dot swapped for a comma.
    return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString()
    else rounded.toString().replace('.', ',')
}

// ---------------------------------------------------------------------------
// Assistant — analyse locale, déterministe
// ---------------------------------------------------------------------------

fun analyzeGrades(entries: List<AssistantEntry>, max: Double): AssistantReport {
    // Issues are collected in discovery order and only regrouped by kind at the end.
    val issues = mutableListOf<AssistantIssue>()
    // Only entries that pass every validity check land here. The average, outliers, pass count and
    // min/max are all computed from this list alone.
    val parsed = mutableListOf<Pair<AssistantEntry, Double>>()

    for (e in entries) {
        // Blank entries are skipped here and reported as Missing further down, so they never count
        // as invalid.
        if (e.text.isBlank()) continue
        val v = parseGrade(e.text)
        // The finiteness check rejects any non-finite value the parser accepts, such as an
        // infinity, and treats it like unparseable text.
        if (v == null || !v.isFinite()) {
            issues.add(
                AssistantIssue(
                    e.id, e.name, IssueKind.Invalid,
                    "« ${e.text.trim()} » n'est pas une note : chiffres uniquement.",
                ),
            )
            continue
        }
        if (v < 0) {
            issues.add(AssistantIssue(e.id, e.name, IssueKind.Invalid, "Une note ne peut pas être négative."))
            continue
        }
        // The upper bound is only enforced when max is positive. With a max of zero or less, any
        // non-negative grade is accepted.
        if (max > 0 && v > max) {
            issues.add(
                AssistantIssue(
                    e.id, e.name, IssueKind.Invalid,
                    "${formatGrade(v)} dépasse le maximum de ${formatGrade(max)}.",
                ),
            )
            continue
        }
        // A value that is only a correction is still valid, so it is added before the correction
        // check and still counts in the statistics.
        parsed.add(e to v)

        val saved = e.saved
        // The 1e-9 tolerance keeps floating-point noise from flagging an unchanged saved grade as
        // a correction.
        if (saved != null && kotlin.math.abs(saved - v) > 1e-9) {
            issues.add(
                AssistantIssue(
                    e.id, e.name, IssueKind.Correction,
                    "Correction d'une note enregistrée : ${formatGrade(saved)} → ${formatGrade(v)}.",
                ),
            )
        }
    }

    // Valeurs aberrantes (> 2.2 écart-type), seulement avec assez d'éléments
    val vals = parsed.map { it.second }
    // The average is null rather than NaN when no valid grade exists. The panel shows "—" for a
    // null average.
    val avg = if (vals.isEmpty()) null else vals.average()
    // At least six valid grades are required so that a small group does not produce spurious
    // outliers.
    if (vals.size >= 6 && avg != null) {
        // This is the population variance, dividing by n rather than n−1. With 10, 10, 10, 10, 10,
        // 20 the average is about 11.67, the variance about 13.89 and the deviation about 3.73.
        // The limit is then 2.2 × 3.73 ≈ 8.2, and 20 sits 8.33 away, so it is flagged.
        val variance = vals.sumOf { (it - avg) * (it - avg) } / vals.size
        val std = kotlin.math.sqrt(variance)
        // If every grade is identical, the deviation is zero. Skipping this case avoids flagging
        // every grade on a zero threshold.
        if (std > 0) {
            for ((e, v) in parsed) {
                if (kotlin.math.abs(v - avg) > 2.2 * std) {
                    issues.add(
                        AssistantIssue(
                            e.id, e.name, IssueKind.Outlier,
                            "${formatGrade(v)} s'écarte nettement de la moyenne de la classe (${formatGrade(avg)}). Vérifiez la copie.",
                        ),
                    )
                }
            }
        }
    }

    // These are the same blank entries skipped in the loop above, and each becomes one Missing
    // issue.
    val missing = entries.filter { it.text.isBlank() }
    for (e in missing) {
        issues.add(
            AssistantIssue(e.id, e.name, IssueKind.Missing, "Pas encore de note."),
        )
    }

    val total = entries.size
    // Entered counts only valid grades, so invalid text lowers the ring's ratio just as an empty
    // entry does.
    val entered = vals.size
    // A grade passes at half the maximum or above. With a max of 20, a grade of 10 passes and 9,5
    // does not. Without a positive max, the pass count is always zero.
    val passed = if (max > 0) vals.count { it >= max / 2 } else 0

    // sortedBy is stable, so issues are grouped by the declaration order of IssueKind while each
    // group keeps the entry order.
    return AssistantReport(
        total = total,
        entered = entered,
        max = max,
        average = avg,
        success = passed,
        highest = vals.maxOrNull(),
        lowest = vals.minOrNull(),
        issues = issues.sortedBy { it.kind.ordinal },
    )
}

// ---------------------------------------------------------------------------
// Panneau de l'assistant
// ---------------------------------------------------------------------------

@Composable
fun GradeAssistantPanel(
    report: AssistantReport,
    onSelect: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The expanded flag lives only in this composition, starts open and is not saved across
    // configuration changes.
    var expanded by remember { mutableStateOf(true) }
    // Progress animates over 600 ms toward the share of valid grades. For example, 18 of 24 gives
    // 0.75, a 270° arc and the label "75%". An empty list gives 0 instead of dividing by zero.
    val progress by animateFloatAsState(
        targetValue = if (report.total == 0) 0f else report.entered.toFloat() / report.total,
        animationSpec = tween(600),
        label = "ratio",
    )
    // The ring colour follows the same priority as the subtitle below: invalid grades win over
    // missing ones, and green appears only when neither is present.
    val accent = when {
        report.invalid.isNotEmpty() -> NativePalette.pink
        report.missing > 0 -> NativePalette.orange
        else -> NativePalette.green
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(NativePalette.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The whole header row is the toggle target. It is clipped first so the click ripple
        // follows the rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(modifier = Modifier.size(54.dp), contentAlignment = Alignment.Center) {
                val track = NativePalette.line
                Canvas(Modifier.fillMaxSize()) {
                    // The first arc is the full grey track. The second arc draws over it starting
                    // at 12 o'clock (−90°) and runs clockwise by the animated fraction.
                    drawArc(
                        color = track,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round),
                    )
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = 360f * progress,
                        useCenter = false,
                        style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
                // The percentage is read from the animated value, so the number counts up together
                // with the arc.
                Text(
                    "${(progress * 100).roundToInt()}%",
                    color = NativePalette.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Rounded.AutoAwesome, contentDescription = null, tint = NativePalette.purple, modifier = Modifier.size(16.dp))
                    Text("Assistant de saisie", color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
                Text(
                    when {
                        // The order of these branches matters. A list with both invalid and
                        // missing grades reports only the invalid count, because saving is blocked
                        // until those are fixed.
                        report.invalid.isNotEmpty() ->
                            "${report.invalid.size} note(s) à corriger avant l'enregistrement"
                        report.missing > 0 ->
                            "${report.entered}/${report.total} notées · ${report.missing} restante(s)"
                        report.total > 0 ->
                            "Toutes les notes sont saisies et valides"
                        else -> "Aucun élève dans cette liste"
                    },
                    color = NativePalette.muted,
                    fontSize = 12.sp,
                )
            }
            Icon(
                if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                contentDescription = if (expanded) "Replier" else "Déplier",
                tint = NativePalette.muted,
            )
        }
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three equal weights split the row into equal thirds, whatever the text
                    // widths.
                    Stat(
                        "Moyenne",
                        report.average?.let { formatGrade(it) } ?: "—",
                        NativePalette.purple,
                        Modifier.weight(1f),
                    )
                    // The denominator is the number of valid grades, not the class size, so with
                    // nothing entered this reads "0/0".
                    Stat(
                        "Réussite",
                        "${report.success}/${report.entered}",
                        NativePalette.green,
                        Modifier.weight(1f),
                    )
                    Stat(
                        "Min / Max",
                        "${report.lowest?.let { formatGrade(it) } ?: "—"} / ${report.highest?.let { formatGrade(it) } ?: "—"}",
                        NativePalette.orange,
                        Modifier.weight(1f),
                    )
                }
                // Issues are rendered in the report's sorted order, and each is tappable so the
                // caller can jump to that entry through onSelect with the issue's id.
                for (issue in report.issues) {
                    val (icon, color) = when (issue.kind) {
                        IssueKind.Invalid -> Icons.Rounded.Warning to NativePalette.pink
                        IssueKind.Correction -> Icons.Rounded.Edit to NativePalette.purple
                        IssueKind.Outlier -> Icons.Rounded.Info to NativePalette.orange
                        IssueKind.Missing -> Icons.Rounded.Create to NativePalette.orange
                    }
                    Hint(
                        icon = icon,
                        color = color,
                        text = "${issue.name} : ${issue.message}",
                        onClick = { onSelect(issue.id) },
                    )
                }
            }
        }
    }
}

/**
 * Draws a labelled value on a tinted background. The value is capped to one line so long min/max
 * text cannot grow the stats row unevenly.
 */
@Composable
private fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(NativePalette.soft(color))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = 11.sp, color = NativePalette.muted)
        Text(
            value,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = NativePalette.ink(color),
            maxLines = 1,
        )
    }
}

/**
 * Draws one icon-and-text row. It is made clickable only when a callback is given, and because
 * padding comes after clickable, the padded area is also a tap target.
 */
@Composable
private fun Hint(icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, text: String, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(NativePalette.soft(color))
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon sits on a 16% alpha disc of the issue colour, so the icon stays readable
        // against the tinted row background.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = NativePalette.ink(color), modifier = Modifier.size(16.dp))
        }
        Text(text, modifier = Modifier.weight(1f), color = NativePalette.text, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

// ---------------------------------------------------------------------------
// Composants graphiques (anneau, diagramme)
// ---------------------------------------------------------------------------

@Composable
fun ProgressRing(value: Int, total: Int, color: Color, size: Int = 46, strokeWidth: Int = 5) {
    // A guard like the panel's returns 0 when total is 0. The animation runs for 700 ms instead of
    // 600.
    val progress by animateFloatAsState(
        targetValue = if (total == 0) 0f else value.toFloat() / total,
        animationSpec = tween(700),
        label = "ring",
    )
    Box(modifier = Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        val track = NativePalette.line
        Canvas(Modifier.fillMaxSize()) {
            drawArc(
                color = track,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                style = Stroke(width = strokeWidth.dp.toPx(), cap = StrokeCap.Round),
            )
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                style = Stroke(width = strokeWidth.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        // The label scales with the ring: the default size of 46 gives about 11 sp.
        Text(
            "${(progress * 100).roundToInt()}%",
            color = NativePalette.text,
            fontSize = (size / 4.2).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws one bar per pair, scaled against the largest count, with each bar's height animated
 * separately.
 */
@Composable
fun ActivityBars(values: List<Pair<String, Int>>, color: Color) {
    // The maximum is forced to at least 1, so an empty list or an all-zero week does not divide by
    // zero. All bars then show at minimum height.
    val max = (values.maxOfOrNull { it.second } ?: 0).coerceAtLeast(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        for ((day, count) in values) {
            // The fraction is relative to the largest count. For example, a max of 8 and a count
            // of 2 give 0.25, which is a 14 dp bar out of the 56 dp available.
            val frac by animateFloatAsState(
                targetValue = count.toFloat() / max,
                animationSpec = tween(700),
                label = "bar",
            )
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("$count", fontSize = 10.sp, color = NativePalette.muted)
                // The 3 dp floor keeps zero-count days visible as a grey stub, while non-zero days
                // take the given colour.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((56 * frac).coerceAtLeast(3f).dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (count > 0) color else NativePalette.line),
                )
                Text(
                    day,
                    fontSize = 10.sp,
                    color = NativePalette.muted,
                    maxLines = 1,
                )
            }
        }
    }
}
