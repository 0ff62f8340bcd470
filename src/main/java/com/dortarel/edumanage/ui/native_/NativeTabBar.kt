/*
 * Draws the bottom navigation bar with one item per NativeTab, taking each item's selection state
 * and click handler straight from the tab.
 */
package com.dortarel.edumanage.ui.native_

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Barre d'onglets du bas d'un accueil natif. */
@Composable
fun NativeTabBar(tabs: List<NativeTab>) {
    NavigationBar(containerColor = NativePalette.surface) {
        // Items follow list order, and an empty list gives an empty bar. Selection comes only from
        // each tab's flag, so nothing here limits how many tabs are marked selected.
        tabs.forEach { tab ->
            NavigationBarItem(
                selected = tab.selected,
                onClick = tab.onClick,
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.title, maxLines = 1) },
            )
        }
    }
}
