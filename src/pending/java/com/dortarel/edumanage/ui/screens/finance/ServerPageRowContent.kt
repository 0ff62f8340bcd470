package com.dortarel.edumanage.ui.screens.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.FinPageResponse
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * Row actions of the native server page: optional filter toggle + web fallback.
 *
 * @param page the loaded page, or null while it is not available.
 * @param route the screen's `FinRoute`; `route.params["section"]` feeds the
 *   web-fallback URL construction.
 * @param showFilters whether the filter panel is expanded.
 * @param webEntry tapping the web-fallback button sets this to a `MenuNode`
 *   pointing at the page's web URL.
 */
internal class ServerPageRowContent(
    private val page: FinPageResponse?,
    private val route: FinRoute,
    private val showFilters: MutableState<Boolean>,
    private val webEntry: MutableState<MenuNode?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null page or an empty filter list shows no filter toggle.
        page?.filtres?.takeIf { it.isNotEmpty() }?.let {
            IconButton(onClick = { showFilters.value = !showFilters.value }) {
                // Shows ExpandLess while the panel is open and FilterList while it is closed.
                Icon(
                    if (showFilters.value) Icons.Rounded.ExpandLess else Icons.Rounded.FilterList,
                    "Filtres",
                    tint = NativePalette.text,
                )
            }
        }
        // Shown only for a non-blank web URL, so the page!! in the click handler never fails: page
        // is a val and was non-null when this button was composed. With a hub section S and webUrl
        // "comptabilite/x", the entry URL becomes "S/comptabilite/x". Any other URL is used as is.
        page?.webUrl?.takeIf { it.isNotBlank() }?.let { webUrl ->
            IconButton(onClick = {
                // Prefix the web URL with "<section>/" only when the section is a
                // hub section and the URL starts with "comptabilite/".
                val section = route.params["section"]?.takeIf { it in HUB_SECTIONS }
                    ?.takeIf { _ -> webUrl.startsWith("comptabilite/") }
                webEntry.value = MenuNode(
                    "fin.web",
                    page!!.titre,
                    url = "${section?.plus("/") ?: ""}$webUrl",
                )
            }) { Icon(Icons.Rounded.Language, "Web", tint = NativePalette.text) }
        }
    }
}
