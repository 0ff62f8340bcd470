/*
 * Loads a student's evaluations from the portal API and renders them as a per-period grade report:
 * a period picker, a summary ring with a trend, best and weakest course, the conduct summary, a
 * course filter and one animated bar per course. The top-level screen owns all state (selected
 * child, loaded response, error, loading flag, reload counter, selected period index, filter) and
 * refetches whenever the child, the reload counter or the app refresh tick changes. The private
 * helpers above the screen turn the response into CourseScore lists and percentages. The
 * composables below it only draw values they are given and keep no state beyond their own
 * animations.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.TrendingDown
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.PortalBilan
import com.dortarel.edumanage.data.network.PortalEligibilite
import com.dortarel.edumanage.data.network.PortalEvaluationsResponse
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments
import com.dortarel.edumanage.ui.native_.appRefreshTick
import kotlin.math.roundToInt
import org.koin.compose.getKoin

/**
 * Builds one entry per course, in course order, for the given period code. A course with no
 * matching note still appears, with a null cote. The denominator is the note's own max when it is
 * positive; otherwise it is the course's ponderation. For example, a note with max 0 falls back to
 * the ponderation.
 */
private fun scoresFor(d: PortalEvaluationsResponse, code: String): List<CourseScore> =
    d.cours.map { c ->
        val n = c.notes.firstOrNull { it.code == code }
        val max = n?.max
        CourseScore(c.nom, n?.cote, if (n != null && max != null && max > 0) max else c.ponderation)
    }

/** Score % d'une période (null = rien n'est encore noté). */
private fun periodPercent(list: List<CourseScore>): Double? {
    // Courses that are ungraded or have a non-positive max are dropped, so the divisor below is
    // always greater than zero.
    val graded = list.filter { it.cote != null && it.max > 0 }
    if (graded.isEmpty()) return null
    val c = graded.sumOf { it.cote!! }
    val m = graded.sumOf { it.max }
    // This is a weighted ratio, not an average of the course percentages. For example, 14/20 and
    // 30/40 give 44/60, which is about 73.33.
    return c / m * 100.0
}

/**
 * Rounds to one decimal, uses a comma as the separator and drops a trailing ",0". For example,
 * 73.333 becomes "73,3 %" and 80.0 becomes "80 %".
 */
private fun pctText(v: Double): String = "${((v * 10).roundToInt() / 10.0).toString().replace('.', ',').removeSuffix(",0")} %"

// Arrondi à deux décimales, sans partie décimale quand elle est nulle.
internal fun num(v: Double): String {
    // Scaling by 100, rounding and dividing back keeps two decimals. For example, 12.5 stays 12.5
    // and is printed as "12,5".
    val r = (v * 100).roundToInt() / 100.0
    // A whole result is printed through Long, so 15.0 becomes "15" rather than "15,0".
    return if (r % 1.0 == 0.0) r.toLong().toString() else r.toString().replace('.', ',')
}

/**
 * Shared thresholds for course rows and the hero: 70 and above is green, 50 to 70 blue, 40 to 50
 * orange, below 40 pink, and null is muted.
 */
@Composable
private fun scoreColor(pct: Double?): Color = when {
    pct == null -> NativePalette.muted
    pct >= 70 -> NativePalette.green
    pct >= 50 -> NativePalette.blue
    pct >= 40 -> NativePalette.orange
    else -> NativePalette.pink
}

// ─── Écran Mes notes ──────────────────────────────────────────────────────────

@Composable
fun StudentGradesScreen(onBack: () -> Unit) {
    // Both services are resolved once per composition through remember, so recompositions reuse
    // the same instances.
    val koin  = getKoin()
    val api   = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }

    // Only a parent starts with the stored child matricule; every other role sends an empty string
    // to the API.
    val selectedChild = remember { mutableStateOf(if (prefs.userRole == "parent") prefs.selectedChildMatricule.orEmpty() else "") }
    val data          = remember { mutableStateOf<PortalEvaluationsResponse?>(null) }
    val error         = remember { mutableStateOf<String?>(null) }
    val loading       = remember { mutableStateOf(true) }
    // Incrementing this counter is the only way the retry button forces a new fetch with the same
    // child.
    val reloadKey     = remember { mutableStateOf(0) }
    // Période affichée (-1 = dernière avec notes).
    val selectedPeriode = remember { mutableStateOf(-1) }
    // Accepted values are "all", "improve" and "mention". The filter is not reset when the period
    // or child changes.
    val filter        = remember { mutableStateOf("all") }   // all | improve | mention

    // Compose cancels and restarts this block whenever any key changes, so switching child
    // mid-load abandons the earlier request.
    LaunchedEffect(selectedChild.value, reloadKey.value, appRefreshTick()) {
        // The previous data is kept while reloading, so the page keeps showing the old results
        // instead of going blank.
        loading.value = true; error.value = null
        api.portalEvaluations(selectedChild.value)
            .onSuccess { res ->
                data.value = res
                // A manual choice is kept only if it is still a valid index in the new period
                // list; -1 or an out-of-range index triggers automatic selection.
                if (selectedPeriode.value < 0 || selectedPeriode.value >= res.periodes.size) {
                    // Pas de choix manuel → période la plus avancée qui contient
                    // au moins une note (sinon la dernière de la liste).
                    val withGrades = res.periodes.indices.lastOrNull { i ->
                        val code = res.periodes[i].code
                        // A period counts as graded if any course has a note with that period's
                        // code and a non-null cote.
                        res.cours.any { c -> c.notes.any { it.code == code && it.cote != null } }
                    }
                    // If no period is graded, the last index is used. coerceAtLeast keeps an empty
                    // list at 0, which is then caught by the empty-period check below.
                    selectedPeriode.value = withGrades ?: (res.periodes.size - 1).coerceAtLeast(0)
                }
            }
            .onFailure { error.value = it.userFacingMessage() }
        // This runs after either outcome, because onSuccess and onFailure return before this line.
        loading.value = false
    }

    val d = data.value
    // Blank parts are skipped, so a missing class or year leaves no stray separator.
    val childLabel = if (d == null) null else listOf(d.nomComplet, d.classe, d.annee).filter { it.isNotBlank() }.joinToString(" · ")
    NativePage("Mes notes", onBack, subtitle = childLabel) {
        // The retry callback bumps the reload counter, which restarts the effect above.
        if (error.value != null) NativeNotice(error.value!!, isError = true, onRetry = { reloadKey.value++ })
        // Without data there is nothing else to draw. After a failed first load only the error
        // notice remains, because loading is false by then.
        if (d == null) { if (loading.value) NativeLoading(cards = 4, label = "Chargement de vos notes"); return@NativePage }

        // The child switcher appears only with two or more children. Each label is the first word
        // of the name, or the matricule when that word is blank.
        if (d.children.size > 1) {
            val labels = d.children.map { it.nomComplet.substringBefore(' ').ifBlank { it.matricule } }
            // The highlighted segment follows the child the response is about; if that child is
            // not in the list, the first segment is shown.
            val idx = d.children.indexOfFirst { it.matricule == d.matricule }
            NativeSegments(labels, idx.coerceAtLeast(0)) {
                // Changing the child restarts the fetch effect. The choice is saved in preferences
                // and the period is reset to -1 so the new child gets automatic period selection.
                selectedChild.value = d.children[it].matricule
                prefs.selectedChildMatricule = selectedChild.value
                selectedPeriode.value = -1
            }
        }

        // When access is refused, the rest of the page is skipped entirely.
        if (!d.allowed) {
            // Éligibilité conditionnée non atteinte → carte d'éligibilité ;
            // sinon message de blocage (accessMessage du backend).
            val cond = d.eligibilite
            // The eligibility card is used only when access is conditional and the condition is
            // not met; every other refusal shows the backend's access message.
            if (cond != null && cond.conditionnee && !cond.eligible) {
                EligibilityCard(cond)
            } else {
                LockedResults(message = d.accessMessage)
            }
            return@NativePage
        }
        // Everything after this assumes at least one period, which is what lets last() below stay
        // non-throwing.
        if (d.periodes.isEmpty()) {
            NativeNotice("Aucune période n'est encore publiée par l'établissement.")
            return@NativePage
        }

        // Sélecteur de période (chips)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Each chip scores its own period, so every period's percentage is recomputed on each
            // recomposition.
            d.periodes.forEachIndexed { i, p ->
                val pct = periodPercent(scoresFor(d, p.code))
                FilterChip(
                    selected = i == selectedPeriode.value,
                    onClick = { selectedPeriode.value = i },
                    label = {
                        Text(
                            if (pct != null) "${p.code} · ${pctText(pct)}" else p.code,
                            fontWeight = if (i == selectedPeriode.value) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    leadingIcon = { Icon(Icons.Rounded.MenuBook, null, modifier = Modifier.size(16.dp)) },
                )
            }
        }

        // Falls back to the last period while the selection is still -1 or out of range.
        val per = d.periodes.getOrNull(selectedPeriode.value) ?: d.periodes.last()

        // Keyed on the period code, so changing period cross-fades the whole block, fading in over
        // 260 ms and out over 160 ms.
        AnimatedContent(
            targetState = per.code,
            transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(160)) },
            label = "period",
        ) { code ->
            // The values below are derived from the code this content was composed for, so the
            // outgoing block keeps showing its own period during the cross-fade.
            val pIdx = d.periodes.indexOfFirst { it.code == code }
            val per = d.periodes.getOrNull(pIdx) ?: d.periodes.last()
            val scores = scoresFor(d, per.code)
            val pct = periodPercent(scores)
            // Période précédente (pour la tendance)
            val prevPct = d.periodes.getOrNull(pIdx - 1)?.let { periodPercent(scoresFor(d, it.code)) }
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The first count covers only courses with a cote, while the total counts every
                // course in the response.
                PeriodHero(per.code, pct, prevPct, scores.count { it.cote != null }, d.cours.size)
                // Insights force-unwraps pct and needs at least one entry, so only courses with a
                // percentage are passed, and only when some exist.
                val graded = scores.filter { it.pct != null }
                if (graded.isNotEmpty()) Insights(graded)
                per.bilan?.let { PeriodBilan(it, pct) }
                val filters = listOf("all", "improve", "mention")
                // An unknown filter value maps to the first segment, "Tous".
                NativeSegments(listOf("Tous", "À améliorer", "Mentions"), filters.indexOf(filter.value).coerceAtLeast(0)) {
                    filter.value = filters[it]
                }
                // Ungraded courses are excluded from both filters: they count as 100 for "improve"
                // and as 0 for "mention".
                val shown = when (filter.value) {
                    "improve" -> scores.filter { (it.pct ?: 100.0) < 50 }
                    "mention" -> scores.filter { (it.pct ?: 0.0) >= 70 }
                    else -> scores
                }
                NativeCard {
                    // The index only staggers each row's bar animation.
                    shown.forEachIndexed { i, s -> CourseRow(s, i) }
                }
            }
        }
    }
}

/** État bloqué quand les notes ne sont pas accessibles. */
@Composable
private fun LockedResults(message: String) {
    // Drawn in place of every results section, with a fixed gradient and centred text.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF111C3D), Color(0xFF253A7A)))).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.Lock, null, tint = Color.White, modifier = Modifier.size(36.dp))
        Text("Notes pas encore accessibles", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        // A blank backend message is replaced by the default publication notice.
        Text(
            message.ifBlank { "L'établissement publiera les notes prochainement. Vous recevrez une notification." },
            color = Color.White.copy(alpha = .85f), fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Éligibilité financière aux résultats : statut, part payée et montant restant avant le seuil.
 * [eligible] colore la carte (vert) ou la signale (orange).
 */
@Composable
internal fun EligibilityCard(e: PortalEligibilite, eligible: Boolean = e.eligible) {
    val tone = if (eligible) NativePalette.green else NativePalette.orange
    NativeCard(accent = tone) {
        Text(if (eligible) "Accès aux résultats autorisé" else "Accès aux résultats conditionné", color = NativePalette.ink(tone), fontWeight = FontWeight.Bold)
        if (e.message.isNotBlank()) Text(e.message, color = NativePalette.muted, fontSize = 13.sp)
        Text("Payé : ${num(e.totalPaye)} / ${num(e.totalFrais)} (${pctText(e.pourcentagePaye)})", color = NativePalette.text, fontSize = 13.sp)
        if (!eligible && e.resteSeuil > 0) Text("Reste à payer : ${num(e.resteSeuil)}", color = NativePalette.ink(tone), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ─── Carte héro : anneau de progression + verdict + tendance ──────────────────

@Composable
private fun PeriodHero(periodLabel: String, pct: Double?, prevPct: Double?, graded: Int, total: Int) {
    // The hero colour is computed, but the gradient and ring use their own fixed colours.
    val color = scoreColor(pct)
    // Animates to the score as a fraction of one, clamped to the range 0 to 1, over 1.1 s. A null
    // score animates to an empty ring.
    val progress by animateFloatAsState(
        targetValue = ((pct ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f),
        animationSpec = tween(1100, easing = FastOutSlowInEasing), label = "ring",
    )
    // The last gradient stop switches to a different colour when the score is below 50.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF0B1F4D), Color(0xFF1D4ED8), if (pct != null && pct < 50) Color(0xFFB45309) else Color(0xFF0E7490))))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Anneau
        Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            // Draws a full faint track circle, then the progress arc over it.
            Canvas(Modifier.fillMaxSize()) {
                val stroke = 10.dp.toPx()
                // Insetting by half the stroke width keeps the thick stroke inside the 96 dp box
                // instead of clipping at its edges.
                val inset = stroke / 2
                drawArc(Color.White.copy(alpha = 0.18f), 0f, 360f, false,
                    topLeft = Offset(inset, inset), size = Size(size.width - stroke, size.height - stroke),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke))
                // Starts at -90 degrees, the top of the circle, and sweeps clockwise in proportion
                // to the animated progress.
                drawArc(Color(0xFF93C5FD), -90f, 360f * progress, false,
                    topLeft = Offset(inset, inset), size = Size(size.width - stroke, size.height - stroke),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke, cap = StrokeCap.Round))
            }
            // Shows the animated value rather than pct, so the number counts up with the ring and
            // never goes above 100. A null score shows a dash.
            Text(pct?.let { pctText((progress * 100.0)) } ?: "—", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(periodLabel.uppercase(), color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            Text(
                when { pct == null -> "Aucune note publiée"; pct >= 70 -> "Très bon travail"; pct >= 50 -> "Période réussie"; else -> "À renforcer" },
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
            )
            Text("$graded cours notés sur $total", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            // The trend needs both periods to have a score.
            if (pct != null && prevPct != null) {
                // A delta of zero counts as upward and prints "+0 %".
                val delta = pct - prevPct
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(if (delta >= 0) Icons.Rounded.TrendingUp else Icons.Rounded.TrendingDown,
                        null, tint = if (delta >= 0) Color(0xFF6EE7B7) else Color(0xFFFCA5A5), modifier = Modifier.size(16.dp))
                    // The sign is written separately and the magnitude goes through pctText. For
                    // example, 62.4 against 58.1 prints "+4,3 %".
                    Text("${if (delta >= 0) "+" else "−"}${pctText(kotlin.math.abs(delta))} par rapport à la période précédente",
                        color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp)
                }
            }
        }
    }
}

// ─── Points forts / à travailler ──────────────────────────────────────────────

@Composable
private fun Insights(list: List<CourseScore>) {
    // Ties resolve to the first matching course in list order.
    val best = list.maxBy { it.pct!! }
    val worst = list.minBy { it.pct!! }
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        InsightTile(Modifier.weight(1f), "Point fort", best.name, pctText(best.pct!!), NativePalette.green, Icons.Rounded.EmojiEvents)
        // Courses are compared by name, so with a single graded course only the strong-point tile
        // is shown.
        if (worst.name != best.name) {
            InsightTile(
                modifier = Modifier.weight(1f), label = "À travailler", value = worst.name, sub = pctText(worst.pct!!),
                colorTone = if (worst.pct!! < 50) NativePalette.pink else NativePalette.orange, icon = Icons.Rounded.MenuBook,
            )
        }
    }
}

/**
 * Fills the row height, which is fixed to intrinsic minimum, so two tiles with names of different
 * lengths keep equal heights.
 */
@Composable
private fun InsightTile(modifier: Modifier, label: String, value: String, sub: String, colorTone: Color, icon: ImageVector) {
    Column(
        modifier.fillMaxHeight().clip(RoundedCornerShape(18.dp)).background(NativePalette.soft(colorTone)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(icon, null, tint = NativePalette.ink(colorTone), modifier = Modifier.size(16.dp))
            Text(label.uppercase(), color = NativePalette.ink(colorTone), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
        }
        Text(value, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(sub, color = NativePalette.ink(colorTone), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
    }
}

// ─── Ligne de note avec barre animée ──────────────────────────────────────────

@Composable
private fun CourseRow(s: CourseScore, index: Int) {
    val pct = s.pct
    val color = scoreColor(pct)
    // Each bar starts 40 ms after the previous one. The index is capped at 12, so the delay never
    // exceeds 480 ms.
    val fill by animateFloatAsState(
        targetValue = ((pct ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f),
        animationSpec = tween(800, delayMillis = (index.coerceAtMost(12) * 40), easing = FastOutSlowInEasing), label = "bar",
    )
    Column(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            Text(s.name, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The raw score and the percentage pill appear only when a cote exists; otherwise the
            // "Pas encore noté" label is shown instead.
            if (s.cote != null) {
                // The cote goes through num for trimmed decimals, while max is printed as it
                // stands.
                Text("${num(s.cote)}/${s.max}", color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(pctText(pct ?: 0.0), color = NativePalette.ink(color), fontWeight = FontWeight.Bold, fontSize = 12.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(NativePalette.soft(color)).padding(horizontal = 8.dp, vertical = 2.dp))
            } else {
                Text("Pas encore noté", color = NativePalette.muted, fontSize = 12.sp)
            }
        }
        // The grey track is always drawn, and the coloured fill only when a percentage exists.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(NativePalette.line)) {
            if (pct != null) Box(Modifier.fillMaxWidth(fill).fillMaxHeight().clip(RoundedCornerShape(50)).background(color))
        }
    }
}

// ─── Couleur hexadécimale ──────────────────────────────────────────────────────

private fun hexColor(hex: String, fallback: Color): Color =
    try {
        // Only a six-digit value, with or without a leading '#', is accepted. Any other length, or
        // a digit that fails to parse, returns the fallback.
        val h = hex.trim().removePrefix("#")
        // OR-ing in the top byte makes the parsed colour fully opaque.
        if (h.length == 6) Color((h.toLong(16)) or 0xFF000000) else fallback
    } catch (_: Throwable) { fallback }

// ─── Bilan de discipline + appréciation ───────────────────────────────────────
@Composable
private fun PeriodBilan(bilan: PortalBilan, pct: Double?) {
    // Conduct and application are optional independently; the card is skipped when both are
    // missing.
    val c = bilan.conduite
    val ap = bilan.appreciation
    if (c == null && ap == null) return
    NativeCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Rounded.MenuBook, null, tint = NativePalette.blue, modifier = Modifier.size(20.dp))
                Text("Bilan de la période", color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            // With a score, the sentence opens with the student's percentage. Without one, it
            // opens with what the school recorded.
            val notePart = if (pct == null) "Pour cette période, l'école a noté" else "Vous avez obtenu ${pctText(pct)}"
            // Present parts are joined with "et". For example: "Vous avez obtenu 73,3 % avec une
            // conduite « X » et une application « Y »."
            val conduitePart = buildList {
                // Each label falls back to its code when blank.
                if (c != null) add("une conduite « ${c.label.ifBlank { c.code } } »")
                if (ap != null) add("une application « ${ap.label.ifBlank { ap.code } } »")
            }.joinToString(" et ")
            Text("$notePart avec $conduitePart.", color = NativePalette.text, fontSize = 13.sp, lineHeight = 18.sp)
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the conduct tile can show a score, formatted as num(score) / sur. Each tile
                // uses its own colour from the response, with blue or purple as the fallback.
                if (c != null) BilanTile(
                    Modifier.weight(1f), "Conduite", c.code, c.label,
                    c.score?.let { "${num(it)} / ${c.sur}" }, hexColor(c.couleur, NativePalette.blue),
                )
                if (ap != null) BilanTile(
                    Modifier.weight(1f), "Application", ap.code, ap.label, null, hexColor(ap.couleur, NativePalette.purple),
                )
            }
            if (c != null) {
                // Zero counts are left out and a count above 1 takes plural endings. For example,
                // 2 unexcused absences gives "2 absences non justifiées".
                val notes = buildList {
                    if (c.absencesNj > 0) add("${c.absencesNj} absence${if (c.absencesNj > 1) "s" else ""} non justifiée${if (c.absencesNj > 1) "s" else ""}")
                    if (c.absencesJ > 0) add("${c.absencesJ} absence${if (c.absencesJ > 1) "s" else ""} justifiée${if (c.absencesJ > 1) "s" else ""}")
                    if (c.retards > 0) add("${c.retards} retard${if (c.retards > 1) "s" else ""}")
                    if (c.incidents > 0) add("${c.incidents} incident${if (c.incidents > 1) "s" else ""}")
                }
                // An empty list gives the green all-clear sentence; otherwise the items are joined
                // with " · ".
                Text(
                    if (notes.isEmpty()) "Aucune absence, aucun retard ni incident relevé sur la période."
                    else "Relevé : ${notes.joinToString(" · ")}.",
                    color = if (notes.isEmpty()) NativePalette.ink(NativePalette.green) else NativePalette.muted, fontSize = 12.sp,
                )
                if (c.observation.isNotBlank()) Quote("Observation de la discipline", c.observation)
            }
            // The report-card comment is independent of conduct and shows whenever its text is not
            // blank.
            if (ap != null && ap.texte.isNotBlank()) Quote("Appréciation du bulletin", ap.texte)
        }
    }
}

@Composable
private fun BilanTile(modifier: Modifier, label: String, codePart: String, labelPart: String, scorePart: String?, tone: Color) {
    // The tone colour is used at 12% alpha for the background and at full strength for the code
    // badge.
    Column(
        modifier.fillMaxHeight().clip(RoundedCornerShape(16.dp)).background(tone.copy(alpha = 0.12f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(label, color = NativePalette.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(codePart, color = Color.White, fontWeight = FontWeight.Black, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(tone).padding(horizontal = 8.dp, vertical = 2.dp))
            if (scorePart != null) Text(scorePart, color = NativePalette.text, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        // A blank label falls back to the code, which then appears in both the badge and this
        // line.
        Text(labelPart.ifBlank { codePart }, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            maxLines = 2)
    }
}

@Composable
private fun Quote(label: String, body: String) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NativePalette.soft(NativePalette.blue)).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The accent bar has a fixed height of 36 dp, so it does not stretch to match longer
        // quoted text.
        Box(Modifier.width(3.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(NativePalette.blue))
        Column {
            Text(label, color = NativePalette.ink(NativePalette.blue), fontWeight = FontWeight.Bold, fontSize = 11.sp)
            Text(body, color = NativePalette.text, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
