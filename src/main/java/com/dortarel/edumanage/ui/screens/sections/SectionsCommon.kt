/*
 * Shared pieces for the section screens: a per-type filter context loaded from SectionsApi, the
 * filter bar that edits it, number and mention formatting, and small Compose widgets.
 * rememberSecContext drives the data flow: it fetches the overview for the current type and year
 * and writes year, term and class into SecContext, which SecFilters then reads and changes through
 * its dropdowns and segmented term picker. Every change to ctx.annee restarts the loading effect,
 * so picking a year also reloads. The formatting helpers are pure functions, and both mention
 * scales use the same 80/70/60/50 thresholds, so mentionColor can colour either form.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.SecPeriode
import com.dortarel.edumanage.data.network.SectionsApi
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeSegments

import org.koin.compose.getKoin

/**
 * Éléments communs des écrans de section : contexte de filtrage, filtres,
 * formatage, barèmes de mention et briques UI.
 */

const val MODULE_GRILLE_OFFICIELLE = "Notes Primaire/Préscolaire"
const val TYPE_PRIMAIRE = "primaire"
const val TYPE_MATERNELLE = "prescolaire"

/** Vocabulaire d'appréciation. */
val APPRECIATIONS = listOf("TB", "B", "AB", "I", "NA")

/** L'API des sections, résolue depuis le scope racine Koin. */
@Composable
fun rememberSectionsApi(): SectionsApi {
    val koin = getKoin()
    // remember has no key here, so the Koin lookup runs once per composition lifetime of the
    // caller rather than on every recomposition.
    return remember { koin.get<SectionsApi>() }
}

/**
 * Crée le contexte d'une section pour un type donné et déclenche le chargement de
 * l'aperçu + le rechargement quand le type ou l'année change.
 */
@Composable
fun rememberSecContext(api: SectionsApi, type: String): SecContext {
    // Keyed on type, so switching section type discards the old context, with its year, class,
    // term and overview, and starts from a fresh empty one.
    val ctx = remember(type) { SecContext() }
    LaunchedEffect(type, ctx.annee) {
        // Guards against a redundant fetch: when the year starts blank, the first success copies
        // ov.annee into ctx.annee, which relaunches this effect; that second run finds the
        // overview already matches and returns.
        if (ctx.overview?.annee == ctx.annee) return@LaunchedEffect
        api.overview(type, ctx.annee)
            .onSuccess { ov ->
                val first = ctx.overview == null
                ctx.overview = ov
                ctx.error = null
                if (ctx.annee.isBlank()) ctx.annee = ov.annee
                // Clamped because the segmented picker only has indices 0 to 2; a server term of 0
                // becomes 1 and a term of 5 becomes 3.
                if (first) ctx.trimestre = ov.trimestre.coerceIn(1, 3)
                // Classe restée valide pour la nouvelle année ? Sinon on ré-arme.
                if (ctx.salle.isNotBlank() && ov.salles.none { it.nomSalle == ctx.salle }) {
                    // Blank means no class chosen, which the class dropdown shows as its
                    // placeholder.
                    ctx.salle = ""
                }
            }
            .onFailure { ctx.error = it.message ?: "Impossible de charger la section." }
    }
    // On failure only error is set, so any previously loaded overview stays in place and the
    // filters keep rendering.
    return ctx
}

// ─── Helpers de libellé / période ─────────────────────────────────────────────

/** Libellé de la période `numero`, ou « Trimestre N » par défaut. */
fun periodeLabel(periodes: List<SecPeriode>, numero: Int): String {
    // The first period with a matching number wins if the list holds duplicates; a missing period
    // or a blank libelle both fall back to « Trimestre N ».
    val p = periodes.firstOrNull { it.numero == numero }
    return p?.libelle?.takeIf { it.isNotBlank() } ?: "Trimestre $numero"
}

/** Libellés des 3 trimestres (le « ● » marque la période active), pour alimenter
 *  le sélecteur segmenté. */
fun periodeLabels(periodes: List<SecPeriode>): List<String> = (1..3).map { n ->
    val p = periodes.firstOrNull { it.numero == n }
    // Always yields exactly three labels in order, so index 0 is term 1; SecFilters relies on this
    // when it maps between segment index and ctx.trimestre.
    val label = p?.libelle?.takeIf { it.isNotBlank() } ?: "Trimestre $n"
    label + if (p?.active == true) " ●" else ""
}

// ─── Briques UI communes ───────────────────────────────────────────────────────

/**
 * Menu déroulant : carte cliquable affichant le libellé de l'option choisie
 * (ou `placeholder`), qui ouvre la liste des options.
 */
@Composable
fun SecDropdown(
    label: String,
    value: String = "",
    options: List<Pair<String, String>>, // clé → libellé affiché
    onSelect: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    placeholder: String = "Choisir",
    allLabel: String = placeholder,
    current: String = value,
    onSelected: (String) -> Unit = onSelect,
    onChange: (String) -> Unit = onSelected,
) {
    // Local to this dropdown instance; opening and closing never reach the caller, only a chosen
    // key does.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        NativeCard(
            onClick = { open = true },
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Of the aliased parameters, only current and onChange are read below; value and the
            // other callbacks reach the body through their defaults.
            Text(label, color = NativePalette.muted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the label whose key equals current, else allLabel, so a blank or stale key
                // displays the placeholder instead of an empty card.
                Text(
                    options.firstOrNull { it.first == current }?.second ?: allLabel,
                    color = NativePalette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    Icons.Rounded.ExpandMore,
                    null,
                    tint = NativePalette.muted,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // The menu is a sibling of the card inside a Box aligned TopStart, so it anchors to the
        // card's top-left corner.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (options.isEmpty()) {
                // An empty option list still opens a menu, with a single inert entry that just
                // closes it, so the tap gives visible feedback.
                DropdownMenuItem(text = { Text("Aucune donnée") }, onClick = { open = false })
            }
            options.forEach { (k, v) ->
                DropdownMenuItem(text = { Text(v) }, onClick = { open = false; onChange(k) })
            }
        }
    }
}

/**
 * Bloc de filtres d'une section : Classe, Année, puis Période sous la ligne.
 * `showClass`/`showPeriode` permettent de masquer la classe ou la période.
 */
@Composable
fun SecFilters(
    ctx: SecContext,
    showClass: Boolean = true,
    showPeriode: Boolean = true,
    showSalle: Boolean = showClass,
    showTrimestre: Boolean = showPeriode,
) {
    // Nothing is drawn until the first overview arrives, so the dropdowns never show options from
    // an unloaded state.
    val ov = ctx.overview ?: return
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        if (showSalle) {
            // Each option key is the bare class name stored in ctx.salle, and the label appends
            // the level when present: class 6A with level CM2 displays as « 6A · CM2 ».
            SecDropdown(
                "Classe",
                ctx.salle,
                ov.salles.map { it.nomSalle to (it.nomSalle + if (it.niveau.isNotBlank()) " · ${it.niveau}" else "") },
                { ctx.salle = it },
                Modifier.weight(1.4f),
                placeholder = "Choisir une classe",
            )
        }
        // Year keys and labels are the same string; assigning ctx.annee here relaunches the
        // loading effect in rememberSecContext.
        SecDropdown(
            "Année", ctx.annee, ov.annees.map { it to it }, { ctx.annee = it },
            Modifier.weight(1f),
        )
    }
    // showTrimestre and showSalle default to showPeriode and showClass, so either name hides the
    // same control.
    if (showTrimestre) {
        // Période en segmenté au lieu d'un menu déroulant.
        // Période active marquée d'un ●.
        NativeSegments(
            options = periodeLabels(ov.periodes),
            selected = ctx.trimestre - 1,
            onSelect = { ctx.trimestre = it + 1 },
        )
    }
}

// ─── Formatage ─────────────────────────────────────────────────────────────────

/** Arrondi 1 décimale par défaut, 2 si `decimals = 2`. */
fun fmt(v: Double?, decimals: Int = 1): String {
    if (v == null) return "—"
    // Any decimals value other than 2 gives one decimal; for example, fmt(65.43) computes
    // round(654.3) = 654, then 65.4, shown as « 65,4 ».
    val f = if (decimals == 2) 100.0 else 10.0
    // kotlin.math.round sends exact halves to the even neighbour, so fmt(0.25) gives round(2.5) =
    // 2 and shows « 0,2 ».
    val r = kotlin.math.round(v * f) / f
    // Whole results drop the decimal part (12.0 shows as « 12 »); others use a French decimal
    // comma.
    return if (r == kotlin.math.floor(r)) r.toLong().toString() else r.toString().replace('.', ',')
}

/** Pourcentage affiché sur une décimale : « 65,4 % ». */
fun fmtPct(v: Double?): String = if (v == null) "—" else "${fmt(v)} %"

// ─── Barèmes de mention ────────────────────────────────────────────────────────

/** Mention abrégée (GD/D/S/RS/E) selon le %. */
fun mentionAbregee(pct: Double?): String = when {
    pct == null -> "—"
    // Lower bounds are inclusive: 80.0 is GD, 79.99 is D, and anything below 50 is E.
    pct >= 80 -> "GD"
    pct >= 70 -> "D"
    pct >= 60 -> "S"
    pct >= 50 -> "RS"
    else -> "E"
}

/** Mention complète : Grande Distinction / Distinction / Satisfaction / Réussite simple / Échec. */
fun mentionComplete(pct: Double?): String = when {
    // Uses the same thresholds as mentionAbregee, so both scales give the same verdict for any
    // percentage.
    pct == null -> "—"
    pct >= 80 -> "Grande Distinction"
    pct >= 70 -> "Distinction"
    pct >= 60 -> "Satisfaction"
    pct >= 50 -> "Réussite simple"
    else -> "Échec"
}

/**
 * Accepts either the abbreviation or the full mention; « — » and unknown text fall back to a
 * neutral grey.
 */
fun mentionColor(abr: String): Color = when (abr) {
    "GD", "Grande Distinction" -> NativePalette.green
    "D", "Distinction" -> NativePalette.blue
    "S", "Satisfaction" -> NativePalette.cyan
    "RS", "Réussite simple" -> NativePalette.orange
    "E", "Échec" -> NativePalette.pink
    else -> Color(0xFF8A99B5)
}

/**
 * An unknown code is returned unchanged, so it still shows as its raw text.
 */
fun libelleAppreciation(code: String): String = when (code) {
    "TB" -> "Très Bien"; "B" -> "Bien"; "AB" -> "Assez Bien"; "I" -> "Insuffisant"; "NA" -> "Non évalué"; else -> code
}

/**
 * NA has no colour of its own and shares the grey fallback with unknown codes.
 */
fun appreciationColor(code: String): Color = when (code) {
    "TB" -> NativePalette.green; "B" -> NativePalette.blue; "AB" -> NativePalette.orange; "I" -> NativePalette.pink; else -> Color(0xFF8A99B5)
}

// ─── Chip & ligne clé-valeur ───────────────────────────────────────────────────

/** Petite étiquette colorée (verdict, moyenne, %). `selected` → fond plein + texte
 *  blanc. `expand` → prend toute la largeur disponible au lieu d'une largeur-contenu. */
@Composable
fun SecChip(text: String, color: Color, selected: Boolean = false, expand: Boolean = false) {
    // The 34 dp minimum width keeps one-letter codes such as E as wide as two-letter ones.
    Box(
        modifier = (if (expand) Modifier.fillMaxWidth() else Modifier)
            .widthIn(min = 34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) color else NativePalette.soft(color))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected chips put white text on the solid colour; unselected ones use the palette's
        // soft fill with its ink shade of the same colour.
        Text(
            text,
            color = if (selected) androidx.compose.ui.graphics.Color.White else NativePalette.ink(color),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Label and value sit on one row; the label's weight pushes the value to the right edge, and
 * strong enlarges and bolds only the value.
 */
@Composable
fun SecKeyValue(label: String, value: String, strong: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taking weight 1 lets a long label wrap while the value keeps its natural width.
        Text(label, color = NativePalette.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = NativePalette.text, fontSize = if (strong) 14.sp else 13.sp, fontWeight = if (strong) FontWeight.Bold else FontWeight.Medium)
    }
}

// ─── Tableau générique scrollable ──────────────────────────────────────────────

/**
 * Tableau générique : ligne d'en-tête puis lignes de cellules, de largeur `colWidth`
 * et de hauteur `cellHeight`. Défile horizontalement si les colonnes dépassent la
 * carte. `colorizer(ligne, colonne)` peut imposer la couleur d'une cellule.
 */
@Composable
fun SecTable(
    headers: List<String>,
    rows: List<List<String>>,
    colWidth: Int = 150,
    cellHeight: Int = 64,
    colorizer: (Int, Int) -> Color? = { _, _ -> null },
    widthDp: Int = colWidth,
    minWidth: Int = widthDp,
    cell: (Int, Int) -> Color? = colorizer,
    rowColor: ((Int, List<String>) -> Color?)? = null,
) {
    NativeCard(contentPadding = PaddingValues(8.dp)) {
        BoxWithConstraints {
            // Column width comes from minWidth, which defaults through widthDp to colWidth, so
            // setting any one of the three changes every column.
            val effectiveColWidth = minWidth
            // Built once as a lambda so the same header and rows can go into either the fixed or
            // the scrolling container below.
            val content = @androidx.compose.runtime.Composable {
                Column {
                    Row {
                        headers.forEach { h ->
                            Box(Modifier.width(effectiveColWidth.dp).height(cellHeight.dp), contentAlignment = Alignment.CenterStart) {
                                Text(h, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = NativePalette.muted, modifier = Modifier.padding(horizontal = 7.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                    rows.forEachIndexed { r, cells ->
                        Row {
                            cells.forEachIndexed { c, cell ->
                                Box(Modifier.width(effectiveColWidth.dp).height(cellHeight.dp), contentAlignment = Alignment.CenterStart) {
                                    // Colour precedence is the cell callback first, then rowColor
                                    // for the whole row, then the default text colour.
                                    Text(cell, fontSize = 12.sp, color = cell(r, c) ?: rowColor?.invoke(r, cells) ?: NativePalette.text, modifier = Modifier.padding(horizontal = 7.dp), maxLines = 3, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }

            // Width counts header columns only: four headers at 150 dp need 600 dp, which on a 360
            // dp card takes the scrolling branch.
            val contentWidth = (effectiveColWidth * headers.size).dp
            // maxWidth is the card's inner width from BoxWithConstraints, after the 8 dp padding.
            if (contentWidth <= maxWidth) {
                Box(Modifier.fillMaxWidth()) { content() }
            } else {
                Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) { content() }
            }
        }
    }
}
