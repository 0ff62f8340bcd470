/*
 * Shows the library module as a grid of sub-module tiles and routes each tap either to a built-in
 * screen or to a web page, with a built-in statistics dashboard among the targets. LIBRARY_TILES
 * feeds LibraryHub, whose click callback lets LibraryScreen pick the next LibView from the tile's
 * label. That view value is the only navigation state, and every child screen's back action resets
 * it to the hub. The dashboard asks EduApiClient, resolved from Koin, for a LibraryOverview once,
 * then shows a loading, empty or filled layout depending on the result.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.LibraryOverview
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.ui.components.EduBadge
import com.dortarel.edumanage.ui.components.EduCard
import com.dortarel.edumanage.ui.components.EduEmptyState
import com.dortarel.edumanage.ui.components.EduLoading
import com.dortarel.edumanage.ui.components.EduModuleTile
import com.dortarel.edumanage.ui.components.EduScreenScaffold
import com.dortarel.edumanage.ui.components.EduSectionTitle
import com.dortarel.edumanage.ui.components.FadeInUp
import com.dortarel.edumanage.ui.nav.rememberScreenState
import com.dortarel.edumanage.ui.theme.EduColors
import org.koin.compose.getKoin

/**
 * Order here is the grid order, filled left to right in rows of three: the 16 entries give five
 * full rows and a last row of one. The labels double as routing keys in LibraryScreen, so renaming
 * one of the four built-in labels sends that tile to the web branch instead. Only the dashboard
 * entry has a null path, which is safe only because its label is matched before the web fallback.
 */
private val LIBRARY_TILES: List<LibTile> = listOf(
    // Natives
    LibTile("Tableau de bord", Icons.Outlined.Dashboard, EduColors.primary, null),
    LibTile("Prêts & Retours", Icons.Outlined.SwapHoriz, EduColors.green, "bibliotheque/prets.php"),
    LibTile("Catalogue", Icons.Outlined.MenuBook, EduColors.indigo, "bibliotheque/catalogue.php"),
    LibTile("Membres", Icons.Outlined.People, EduColors.teal, "bibliotheque/membres.php"),
    // Web
    LibTile("Réservations", Icons.Outlined.EventAvailable, EduColors.purple, "bibliotheque/reservations.php"),
    LibTile("Retards & Relances", Icons.Outlined.NotificationsActive, EduColors.amber, "bibliotheque/relances.php"),
    LibTile("Amendes & Pénalités", Icons.Outlined.Paid, EduColors.rose, "bibliotheque/amendes.php"),
    LibTile("Rapports & Analytics", Icons.Outlined.Assessment, EduColors.cyan, "bibliotheque/rapports.php"),
    LibTile("Historique", Icons.Outlined.History, EduColors.slate, "bibliotheque/historique.php"),
    LibTile("Codes-barres", Icons.Outlined.QrCode2, EduColors.navy, "bibliotheque/codes_barres.php"),
    LibTile("Paramètres", Icons.Outlined.Settings, EduColors.slate, "bibliotheque/parametres.php"),
    LibTile("Rayons", Icons.Outlined.Category, EduColors.indigo, "bibliotheque/rayons.php"),
    LibTile("Inventaire", Icons.Outlined.Inventory2, EduColors.amber, "bibliotheque/inventaire.php"),
    LibTile("Configuration", Icons.Outlined.Tune, EduColors.slate, "bibliotheque/configuration.php"),
    LibTile("Bibliothèque Numérique", Icons.Outlined.CloudQueue, EduColors.primaryBright, "bibliotheque/numerique.php"),
    LibTile("Gérer ressources numériques", Icons.Outlined.VideoLibrary, EduColors.purple, "bibliotheque/numerique_admin.php"),
)

@Composable
fun LibraryScreen(onBack: () -> Unit) {
    // The string key names this state for rememberScreenState, and the lambda supplies Hub as the
    // starting view.
    val view = rememberScreenState<LibView>("LibraryScreen.view") { LibView.Hub }
    when (val v = view.value) {
        // Any label not matched below becomes a Web view, and orEmpty turns a null path into an
        // empty string rather than failing.
        LibView.Hub -> LibraryHub(onBack = onBack) { tile ->
            // Native screens are matched by label; every other tile opens its web page.
            view.value = when (tile.label) {
                "Membres" -> LibView.Members
                "Catalogue" -> LibView.Catalogue
                "Tableau de bord" -> LibView.Dashboard
                "Prêts & Retours" -> LibView.Loans
                else -> LibView.Web(tile.webPath.orEmpty(), tile.label)
            }
        }

        // Each sub-screen's back action returns to the hub, not to the caller; only the hub calls
        // onBack to leave the module.
        LibView.Dashboard -> LibraryDashboard { view.value = LibView.Hub }

        LibView.Catalogue -> LibraryCatalogueScreen { view.value = LibView.Hub }

        LibView.Members -> LibraryMembersScreen { view.value = LibView.Hub }

        LibView.Loans -> LibraryLoansScreen { view.value = LibView.Hub }

        is LibView.Web -> WebModuleScreen(
            entry = MenuNode(label = v.label, url = v.path),
            baseUrl = "",
            onBack = { view.value = LibView.Hub },
        )
    }
}

/**
 * Builds the hub page: a section title whose trailing text is the tile count (16), then the tiles
 * laid out in rows of three.
 */
@Composable
private fun LibraryHub(onBack: () -> Unit, onOpen: (LibTile) -> Unit) {
    EduScreenScaffold(
        title = "Bibliothèque",
        onBack = onBack,
        subtitle = "Gestion complète du centre de documentation",
    ) {
        EduSectionTitle("Sous-modules", trailing = "${LIBRARY_TILES.size}")
        // chunked(3) splits the 16 tiles into five rows of three and one row holding only the last
        // tile.
        LIBRARY_TILES.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { tile ->
                    EduModuleTile(
                        label = tile.label,
                        icon = tile.icon,
                        color = tile.color,
                        onClick = { onOpen(tile) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads short rows with weighted spacers so the tiles keep one-third width. For the
                // last row of one tile, this adds two spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Fetches the overview once on entry and renders loading, unavailable or statistics content from
 * two pieces of remembered state.
 */
@Composable
private fun LibraryDashboard(onBack: () -> Unit) {
    val koin = getKoin()
    // Remembered so the client is looked up from Koin once, not on every recomposition.
    val api = remember { koin.get<EduApiClient>() }
    val data = remember { mutableStateOf<LibraryOverview?>(null) }
    val loading = remember { mutableStateOf(true) }
    // The Unit key runs this fetch only when the dashboard enters composition. getOrNull turns a
    // failed call into null, and loading is cleared in both cases, so a failure ends on the empty
    // state instead of spinning forever.
    LaunchedEffect(Unit) {
        data.value = api.libraryOverview().getOrNull()
        loading.value = false
    }

    EduScreenScaffold("Tableau de bord", onBack, "Bibliothèque") {
        val d = data.value
        // Loading is checked before data, so nothing from an earlier null value is shown while the
        // request is running.
        if (loading.value) {
            EduLoading("Chargement des statistiques…")
        } else if (d == null || !d.available) {
            // A null overview and one marked unavailable share this state. The server message is
            // used only when it is non-blank, otherwise the fixed text applies.
            EduEmptyState(
                "Bibliothèque indisponible",
                d?.message?.takeIf { it.isNotBlank() } ?: "La bibliothèque n'est pas encore configurée pour cet établissement.",
                Icons.Outlined.LocalLibrary,
            )
        } else {
            // Six label, count and colour triples, shown two per row, which gives three rows of
            // cards.
            val stats = listOf(
                Triple("Ouvrages", d.stats.notices, EduColors.indigo),
                Triple("Exemplaires", d.stats.exemplaires, EduColors.primary),
                Triple("Membres actifs", d.stats.membres, EduColors.teal),
                Triple("Prêts en cours", d.stats.prets, EduColors.green),
                Triple("En retard", d.stats.retards, EduColors.rose),
                Triple("Disponibles", d.stats.dispo, EduColors.amber),
            )
            // The argument passed to FadeInUp grows by 40 per row, giving 40, 80 and 120. The
            // later sections continue the sequence with 180 through 280.
            stats.chunked(2).forEachIndexed { i, r ->
                FadeInUp(40 + i * 40) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(11.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        r.forEach { s ->
                            LibKpiCard(s.first, s.second.toString(), s.third, Modifier.weight(1f))
                        }
                        // With six stats every row is full, so this spacer appears only if the
                        // list becomes odd-sized; it keeps a lone card at half width.
                        if (r.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }

            FadeInUp(180) {
                EduCard {
                    Text("Prêts & retards", color = EduColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth()) {
                        Text(
                            "Prêts (30 j) ${d.cf.thisM}",
                            color = EduColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f),
                        )
                        // Zero counts as growth: an evol of 0 shows "+0%" in green. A negative
                        // value carries its own minus sign, so none is added.
                        val evolColor = if (d.cf.evol >= 0) EduColors.green else EduColors.rose
                        Text(
                            "${if (d.cf.evol >= 0) "+" else ""}${d.cf.evol}%",
                            color = evolColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // A 6 dp track with a filled bar whose width fraction is the loan percentage.
                    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(EduColors.borderLight)) {
                        Box(
                            Modifier.fillMaxHeight()
                                .fillMaxWidth(fraction = (d.cf.pct.coerceIn(0, 100) / 100f))
                                .background(EduColors.primary),
                        )
                    }
                }
            }

            // The recent-loans block is skipped entirely when the list is empty, title included.
            if (d.recents.isNotEmpty()) {
                FadeInUp(200) { EduSectionTitle("Derniers prêts") }
                FadeInUp(220) {
                    EduCard {
                        d.recents.forEachIndexed { i, p ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(p.titre, color = EduColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                    Text(p.date, color = EduColors.textMuted, fontSize = 11.5.sp)
                                }
                                // A null status is treated as blank, and the badge then reads "en
                                // cours".
                                val st = p.statut ?: ""
                                // Only "retard" gets the rose colour; every other status,
                                // including unknown ones, is green.
                                val c = when (st) {
                                    "retard" -> EduColors.rose
                                    "retourne" -> EduColors.green
                                    else -> EduColors.green
                                }
                                EduBadge(st.ifBlank { "en cours" }, c)
                            }
                            // Dividers go between rows only, never after the last entry.
                            if (i != d.recents.lastIndex) HorizontalDivider(color = EduColors.borderLight)
                        }
                    }
                }
            }

            // Like the recent loans, the ranking section is hidden when the list is empty.
            if (d.top.isNotEmpty()) {
                FadeInUp(260) { EduSectionTitle("Top ouvrages empruntés") }
                FadeInUp(280) {
                    EduCard {
                        d.top.forEachIndexed { i, t ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The rank is the 1-based list position, so the server's order
                                // decides the ranking.
                                Text(
                                    (i + 1).toString(),
                                    color = EduColors.primary, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                                    modifier = Modifier.width(30.dp),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(t.titre, color = EduColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                    Text(t.auteurs, color = EduColors.textMuted, fontSize = 11.5.sp)
                                }
                                // The loan count is followed by "×", and the badge uses EduBadge's
                                // default colour since none is passed.
                                EduBadge("${t.prets}×")
                            }
                            if (i != d.top.lastIndex) HorizontalDivider(color = EduColors.borderLight)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes the value as an already formatted string, shown large above its label on a card tinted
 * with the given colour; callers pass a weight modifier to share a row.
 */
@Composable
private fun LibKpiCard(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    EduCard(modifier, PaddingValues(16.dp), tint = color) {
        Text(value, color = EduColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = EduColors.textSecondary, fontSize = 12.sp)
    }
}
