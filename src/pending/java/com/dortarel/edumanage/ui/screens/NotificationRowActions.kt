/*
 * Renders the action row under a single notification: an optional open action and a read/unread
 * toggle, each drawn through RowAction. The composable keeps no state of its own and only forwards
 * clicks to the onOpen and onToggleRead callbacks supplied by the caller.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NotificationStyle

@Composable
private fun NotificationRowActions(
    target: String?,
    style: NotificationStyle,
    unread: Boolean,
    onOpen: () -> Unit,
    onToggleRead: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 56.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null target leaves only the toggle. Otherwise the open label embeds the target, e.g.
        // "Notes" gives "Ouvrir · Notes", tinted with the style's color.
        if (target != null) {
            RowAction(Icons.Rounded.OpenInNew, "Ouvrir · $target", style.color, onClick = onOpen)
        }
        // The icon and label describe what a click will do, not the current state: an unread item
        // shows the mark-read icon and "Marquer lu".
        RowAction(
            icon = if (unread) Icons.Rounded.MarkEmailRead else Icons.Rounded.MarkEmailUnread,
            label = if (unread) "Marquer lu" else "Marquer non lu",
            tint = NativePalette.muted,
            onClick = onToggleRead,
        )
    }
}
