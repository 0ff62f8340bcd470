/*
 * Builds the dashboard's quick-access menu and its search from a tree of `MenuNode`s. Open pages
 * are gathered into `MenuLeaf` entries: childless nodes with a URL or a "native:" key, each with
 * its ancestor labels and a section index. `DashQuickAccess` shows a search field. A non-blank
 * query replaces everything else with ranked results. Otherwise it shows usage-based shortcuts, a
 * four-column grid of sections whose pages open in a panel below the clicked row, and then the
 * root-level pages. `smartResults` ranks leaves for both this screen and `MenuSearchResults`. The
 * section index also picks each item's accent colour, so grid cells, panels and rows share a tint.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.ui.screens.menuIcon

import org.koin.compose.getKoin

import java.util.Locale

/**
 * Normalise un texte pour la recherche : minuscules, accents retirés, tout caractère
 * qui n'est ni lettre ni chiffre devient un espace, espaces multiples réduits.
 */
fun normalizeSearch(text: String): String {
    // Only the listed accented lowercase letters are folded; a letter outside this map, such as ñ,
    // passes through unchanged because it is still a letter. Ligatures fold to one character, so
    // "œ" becomes "o", not "oe".
    val accents = mapOf(
        'à' to 'a', 'â' to 'a', 'ä' to 'a', 'á' to 'a', 'ç' to 'c',
        'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e',
        'î' to 'i', 'ï' to 'i', 'í' to 'i',
        'ô' to 'o', 'ö' to 'o', 'ó' to 'o',
        'ù' to 'u', 'û' to 'u', 'ü' to 'u', 'ú' to 'u',
        'ÿ' to 'y', 'œ' to 'o', 'æ' to 'a',
    )
    // Lowercasing first lets capitals reach the map too. "Élève-Notes !" becomes "élève-notes !",
    // then "eleve notes  ", and the split and filter reduce the runs of spaces to "eleve notes".
    return text.lowercase(Locale.ROOT)
        .map { c -> accents[c] ?: if (c.isLetterOrDigit()) c else ' ' }
        .joinToString("")
        .split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ")
}

/** Parcourt récursivement les enfants et ajoute chaque page (URL ou entrée native) avec son chemin. */
private fun collectLeaves(nodes: List<MenuNode>, path: List<String>, section: Int, out: MutableList<MenuLeaf>) {
    // Depth-first, so leaves are appended in menu order, with each subtree's pages before the next
    // sibling's.
    for (node in nodes) {
        // A childless node that has neither a URL nor a "native:" key is dropped, since it has
        // nowhere to go.
        if (node.children.isEmpty()) {
            // The path holds only the ancestors' labels, never the leaf's own, and the section
            // index is passed down unchanged through every level.
            if (!node.url.isNullOrBlank() || node.key.startsWith("native:")) out.add(MenuLeaf(node, path, section))
            continue
        }
        // A new list is built for each child branch, so sibling branches never share or mutate one
        // path.
        collectLeaves(node.children, path + node.label, section, out)
    }
}

/**
 * Accès rapide du menu — trois profondeurs :
 *  1. Raccourcis : les entrées les plus utilisées (personnalisées sur l'appareil).
 *  2. Rubriques : uniquement les parents directs — chaque rubrique contient des sous-rubriques.
 *  3. Clic sur une rubrique → uniquement ses pages, affichées dessous.
 *
 * La recherche intelligente recherche tout le menu, même les pages imbriquées.
 */
@Composable
fun DashQuickAccess(menu: List<MenuNode>, onMenuEntry: (MenuNode) -> Unit) {
    // Rubriques (parents avec enfants), pages directes à la racine, et toutes les pages
    // feuilles, qui servent aussi à la recherche intelligente.
    val sections = remember(menu) { menu.filter { it.children.isNotEmpty() } }
    // These are the same rules `collectLeaves` applies to leaves, applied here to root-level
    // pages.
    val direct = remember(menu) {
        menu.filter { it.children.isEmpty() && (!it.url.isNullOrBlank() || it.key.startsWith("native:")) }
    }
    // Section pages come first, tagged with their position in `sections`. Root pages follow with
    // -1, which `LeafRow` renders in blue and which no `SectionPanel` index ever matches.
    val wholeLeaves = remember(menu) {
        val l = ArrayList<MenuLeaf>()
        sections.forEachIndexed { i, parent -> collectLeaves(parent.children, listOf(parent.label), i, l) }
        direct.forEach { l.add(MenuLeaf(it, emptyList(), -1)) }
        l
    }
    // With no reachable page nothing is drawn at all, not even the search field.
    if (wholeLeaves.isEmpty()) return

    // Both values survive configuration changes. `selectedSectionKey` holds the key, or the label
    // when the key is blank, of the open section; null means no panel is open.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedSectionKey by rememberSaveable { mutableStateOf<String?>(null) }
    val koin = getKoin()
    // Preferences are resolved from Koin once and reused across recompositions.
    val appPrefs = remember { koin.get<AppPreferences>() }

    NativeSearchField(
        value = query,
        onValueChange = { query = it },
        placeholder = "Que voulez-vous faire ? Ex. : saisir mes cotes",
    )

    // Any non-blank query switches the whole component into results mode; the shortcuts, grid and
    // root pages are skipped by the return below.
    if (query.isNotBlank()) {
        // Ranking runs on every recomposition while a query is present, over all leaves rather
        // than just the open section.
        val matches = smartResults(wholeLeaves, query, appPrefs)
        NativeCard(contentPadding = PaddingValues(vertical = 4.dp)) {
            if (matches.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The message echoes the raw query, not its normalized form.
                    Icon(Icons.Rounded.SearchOff, null, tint = NativePalette.muted)
                    Text(
                        "Aucun écran de votre compte ne correspond à « $query ». Essayez un autre mot : notes, élève, paiement, horaire…",
                        color = NativePalette.muted, fontSize = 13.sp,
                    )
                }
            } else {
                // The heading shows the count only when there is more than one result.
                Row(
                    modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(15.dp), tint = NativePalette.purple)
                    Text(
                        if (matches.size == 1) "Voici où le faire" else "Voici où le faire · ${matches.size} écran(s)",
                        color = NativePalette.ink(NativePalette.purple), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
                // At most 25 results are listed. Choosing one clears the query first, so the
                // normal menu is back when the user returns.
                matches.take(25).forEach { leaf ->
                    LeafRow(leaf, showPath = true) { query = ""; onMenuEntry(leaf.node) }
                }
                // With 31 matches, 25 rows are listed and this line reports the remaining 6.
                if (matches.size > 25) {
                    Text(
                        "Précisez la recherche pour voir les ${matches.size - 25} autres.",
                        color = NativePalette.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }
        // Stops here so search results never appear alongside the regular sections.
        return
    }

    // === Raccourcis (profondeur 1) ======================================================
    val _usage = appPrefs.menuUsage  // sert de clé : les favoris se recalculent quand l'usage change
    // Reading `menuUsage` and passing it as a key makes the shortcuts recompute whenever recorded
    // usage changes, not only when the menu changes.
    val favorites = remember(menu, _usage) { SmartMenu.favorites(appPrefs, wholeLeaves.map { it.node }) }
    // When there are no shortcuts, both the title and the scrolling row are omitted.
    if (favorites.isNotEmpty()) {
        NativeTitle("Vos raccourcis")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Accents cycle by position. With five palette colours, the sixth shortcut reuses the
            // first colour.
            favorites.forEachIndexed { i, node ->
                val accent = chartPalette[i % chartPalette.size]
                Row(
                    Modifier.clip(RoundedCornerShape(14.dp)).background(NativePalette.surface)
                        .border(1.dp, NativePalette.line, RoundedCornerShape(14.dp))
                        .clickable(role = Role.Button) { onMenuEntry(node) }
                        .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(NativePalette.soft(accent)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no content description because the label next to it carries
                        // the meaning.
                        Icon(menuIcon(node.icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = NativePalette.ink(accent))
                    }
                    Text(node.label, color = NativePalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }

    // === Profondeur 2 : rubriques directes (le clic montre les pages en dessous) =========
    if (sections.isNotEmpty()) {
        NativeTitle("Accès rapide")
        // Sections are laid out four per row. With six sections the rows hold four and two.
        sections.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The position in `sections` drives the colour here, and `SectionPanel` filters by
                // the same index, so a cell and its panel and pages share one accent.
                row.forEach { parent ->
                    val i = sections.indexOf(parent)
                    val accent = chartPalette[i % chartPalette.size]
                    // This fallback must match the one used to find `sel` below, or a section with
                    // a blank key could never open its panel.
                    val key = parent.key.ifBlank { parent.label }
                    val isSelected = selectedSectionKey == key
                    Column(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isSelected) NativePalette.soft(accent) else NativePalette.surface)
                            .border(1.dp, if (isSelected) accent.copy(alpha = 0.45f) else NativePalette.line,
                                RoundedCornerShape(14.dp))
                            .clickable(role = Role.Button) {
                                // Clicking the selected cell closes it; clicking another cell
                                // moves the selection, so at most one panel is open.
                                selectedSectionKey = if (isSelected) null else key
                            }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        NativeIcon(menuIcon(parent.icon), accent, Modifier.size(38.dp), selected = isSelected)
                        Text(
                            parent.label, color = NativePalette.text,
                            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center, lineHeight = 13.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                    }
                }
                // Fills a short last row with weighted spacers so its cells keep a quarter width;
                // a row of two gets two spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // Détail juste sous la rangée cliquée : panneau de la rubrique sélectionnée.
            val sel = row.firstOrNull { (it.key.ifBlank { it.label }) == selectedSectionKey }
            // Each row gets its own panel slot, and only the row containing the selected section
            // finds a match, so the panel opens directly beneath the cell that was tapped.
            AnimatedVisibility(
                visible = sel != null,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // `sel` can be null while the exit animation runs, so the panel is built only when
                // a section is matched.
                sel?.let {
                    SectionPanel(it, sections.indexOf(it), wholeLeaves, { selectedSectionKey = null }, onMenuEntry)
                }
            }
        }
    }

    // === Pages à la racine (sans rubrique) ===============================================
    if (direct.isNotEmpty()) {
        // Root pages are listed without a path, in blue, because their section index is -1.
        NativeCard(contentPadding = PaddingValues(vertical = 4.dp)) {
            direct.forEach { node -> LeafRow(MenuLeaf(node, emptyList(), -1), showPath = false) { onMenuEntry(node) } }
        }
    }
}

/**
 * Panneau des pages d'une rubrique — accentué sur la teinte propre à cette rubrique
 * (même couleur que la « case » cliquée pour ouvrir ce panneau).
 * Au-delà de 10 pages, un bouton « N écrans » révèle tout.
 */
@Composable
private fun SectionPanel(
    section: MenuNode,
    index: Int,
    leaves: List<MenuLeaf>,
    onClose: () -> Unit,
    onMenuEntry: (MenuNode) -> Unit,
) {
    // Uses the same index-to-colour rule as the grid cell that opened this panel.
    val accent = chartPalette[index % chartPalette.size]
    // Keeps only the pages collected under this section's position, including pages nested in
    // deeper sub-sections.
    val items = leaves.filter { it.sectionIndex == index }
    // Keyed by the section key, so switching to another section starts collapsed again.
    var expanded by remember(section.key) { mutableStateOf(false) }
    // With 14 pages, 10 are shown plus a "14 écrans" toggle. Once expanded, all 14 show and the
    // toggle reads "Réduire".
    val shown = if (expanded) items else items.take(10)
    val hasMore = items.size > 10

    NativeCard(modifier = Modifier.padding(top = 2.dp), contentPadding = PaddingValues(0.dp)) {
        // En-tête accentué, sous-tendu de la même teinte que la case où l'on a cliqué.
        Row(
            Modifier.fillMaxWidth()
                .background(NativePalette.soft(accent))
                .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(section.label, modifier = Modifier.weight(1f),
                color = NativePalette.ink(accent), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The count covers all of the section's pages, not just the visible ones.
            Text("${items.size} écran(s)", color = NativePalette.ink(accent), fontSize = 11.sp)
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .clickable(role = Role.Button, onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Close, "Fermer", modifier = Modifier.size(18.dp), tint = NativePalette.muted) }
        }
        // The page list sits below the tinted header, inside the same card.
        Column(Modifier.padding(vertical = 4.dp)) {
            // The path is shown only when a page sits deeper than the section itself. A path of
            // just the section label would repeat the header.
            shown.forEach { leaf ->
                LeafRow(leaf, showPath = leaf.path.size > 1) { onMenuEntry(leaf.node) }
            }
            // With 10 or fewer pages, no toggle is drawn.
            if (hasMore) {
                Row(
                    Modifier.fillMaxWidth().clickable { expanded = !expanded }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        if (expanded) "Réduire" else "${items.size} écrans",
                        color = NativePalette.blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Icon(
                        if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                        null, modifier = Modifier.size(16.dp), tint = NativePalette.blue,
                    )
                }
            }
        }
    }
    // Adds a gap between the panel and the next row of section cells.
    Spacer(Modifier.height(4.dp))
}

/** Une page cliquable : pastille d'icône teintée + libellé (et chemin si demandé). */
@Composable
private fun LeafRow(leaf: MenuLeaf, showPath: Boolean, onClick: () -> Unit) {
    // A negative index marks a root page with no section, which falls back to blue instead of
    // indexing the palette.
    val accent = if (leaf.sectionIndex >= 0)
        chartPalette[leaf.sectionIndex % chartPalette.size] else NativePalette.blue
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Pastille propre à cette rubrique (même teinte que la case cliquée juste avant).
        Box(
            modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(NativePalette.soft(accent)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(menuIcon(leaf.node.icon), contentDescription = null,
                modifier = Modifier.size(17.dp), tint = NativePalette.ink(accent))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Une SEULE ligne : nom complet si la place le permet, "…" au-delà.
            Text(
                leaf.node.label, color = NativePalette.text, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // A root page has an empty path, so this second line never shows for it, even when
            // `showPath` is true.
            if (showPath && leaf.path.isNotEmpty()) {
                // The ancestor labels are joined with no separator string between them.
                Text(
                    leaf.path.joinToString(""), color = NativePalette.muted, fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
        Icon(Icons.Rounded.ChevronRight, null, modifier = Modifier.size(18.dp), tint = NativePalette.muted)
    }
}

/** Résultats de recherche réutilisables — classés. */
@Composable
fun MenuSearchResults(menu: List<MenuNode>, query: String, onEntry: (MenuNode) -> Unit) {
    // Unlike `DashQuickAccess`, the section index here is the position in the full menu, and root
    // pages keep their own index instead of -1, so accents can differ from the dashboard for the
    // same page.
    val leaves = remember(menu) {
        val out = ArrayList<MenuLeaf>()
        menu.forEachIndexed { i, parent ->
            if (parent.children.isEmpty()) {
                if (!parent.url.isNullOrBlank() || parent.key.startsWith("native:")) out.add(MenuLeaf(parent, emptyList(), i))
            } else collectLeaves(parent.children, listOf(parent.label), i, out)
        }
        out
    }
    val koin = getKoin()
    // Preferences are fetched once through Koin, the same way as on the dashboard.
    val appPrefs = remember { koin.get<AppPreferences>() }
    // Nothing here checks for a blank query. `smartResults` returns an empty list when the query
    // has no usable terms and normalizes to nothing, which shows the no-match row.
    val list = smartResults(leaves, query, appPrefs)
    // The no-match row is shown in place of any result list.
    if (list.isEmpty()) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Rounded.SearchOff, null, tint = NativePalette.muted)
            Text("Aucun menu ne correspond à « $query", color = NativePalette.muted, fontSize = 13.sp)
        }
    } else list.take(40).forEach { leaf -> LeafRow(leaf, showPath = true) { onEntry(leaf.node) } }
}

/**
 * Recherche intelligente : cherche dans toutes les pages fournies et classe les écrans
 * les plus probables en premier (score de pertinence, usage compris).
 */
private fun smartResults(leaves: List<MenuLeaf>, query: String, prefs: AppPreferences): List<MenuLeaf> {
    // Two ranking paths: scored ranking when `SmartMenu` extracts terms, otherwise a plain
    // all-words filter.
    val terms = SmartMenu.terms(query)
    if (terms.isEmpty()) {
        // Aucun terme exploitable : tous les mots normalisés doivent apparaître.
        val q = normalizeSearch(query).split(" ").filter { it.isNotBlank() }
        if (q.isEmpty()) return emptyList()
        return leaves.filter { leaf -> q.all { t -> leaf.haystack.contains(t) } }
    }
    // Pages that have never been used count as 0 through the `?: 0` below.
    val usage = SmartMenu.usageCounts(prefs)
    // Classement simple (de la plus forte pertinence à la plus faible) — autour du meilleur score.
    // Une page = une entrée : les doublons sont écartés par clé.
    val ranked = leaves
        .map { leaf -> leaf to SmartMenu.score(terms, leaf.node.label, leaf.haystack, usage[SmartMenu.keyOf(leaf.node)] ?: 0) }
        .filter { it.second > 0.0 }
        .sortedByDescending { it.second }
    // Keeps only results scoring at least 35% of the best. With scores 10, 6, 5 and 3.4 the
    // cut-off is 3.5, so the first three stay. `takeWhile` is enough because the list is already
    // sorted.
    val items = ranked.firstOrNull()?.let { best -> ranked.takeWhile { it.second >= best.second * 0.35 } } ?: emptyList()
    // The set remembers keys already returned.
    val seen = HashSet<String>()
    // `HashSet.add` returns false for a repeated key, so only the first occurrence, which is the
    // highest-scoring, is kept for each page.
    return items.map { it.first }.filter { seen.add(SmartMenu.keyOf(it.node)) }
}
