/*
 * Builds the trailing action buttons for a web module's header row. An optional button passes a
 * resolved slug to the offline callback, a reload button is always shown, and a back button
 * follows the navigator's history. Whether the first and last buttons appear depends on the slug
 * lookups and on navigator.canGoBack when the row is composed.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.screens.evaluations.evaluationNativeFor
import com.dortarel.edumanage.ui.web.WebNavigator

/**
 * The RowScope receiver lets the icons sit side by side in the caller's Row, in the order offline,
 * reload, back.
 */
@Composable
internal fun RowScope.WebModuleScreenHeaderActions(
    entry: MenuNode,
    onOpenOffline: ((String) -> Unit)?,
    navigator: WebNavigator,
    onBack: () -> Unit,
) {
    run {
                // The evaluation lookup is tried first. The offline lookup runs only when it
                // returns null, and a null url is passed to it as an empty string.
                val offSlug = evaluationNativeFor(entry.url)
                    ?: offlineNativeFor(entry.url ?: "")
                // The button needs both a matching slug and a callback, so a caller that passes a
                // null onOpenOffline hides it for every entry.
                if (offSlug != null && onOpenOffline != null) {
                    IconButton(
                        onClick = { onOpenOffline(offSlug) },
                    ) { Icon(Icons.Rounded.Language, contentDescription = "Version web (impression)",
                        tint = NativePalette.muted) }
                }
                IconButton(onClick = { navigator.reload() }) {
                    Icon(Icons.Rounded.Refresh, contentDescription = "Actualiser",
                        tint = NativePalette.muted)
                }
                // Back appears only while the navigator reports history; the click goes to onBack,
                // so the caller decides how to go back.
                if (navigator.canGoBack) {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour",
                            tint = NativePalette.muted,
                        )
                    }
                }
            }
}
