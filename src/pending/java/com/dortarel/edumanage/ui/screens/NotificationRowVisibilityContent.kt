/*
 * Renders the action bar under a notification row from values captured at construction, so the
 * composable itself needs only the visibility scope. An open action comes first, but only when a
 * target is present, and it is tinted with the notification style's color. A read-toggle action
 * always follows in the muted palette color. Its icon and label are chosen from the unread flag.
 * Both click callbacks are handed unchanged to RowAction.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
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

/** AnimatedVisibility content: the row's action bar. */
private class NotificationRowVisibilityContent(
    private val target: String?,
    private val style: NotificationStyle,
    private val onOpen: () -> Unit,
    private val unread: Boolean,
    private val onToggleRead: () -> Unit,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // The 56 dp start inset pushes the actions in from the row's leading edge, and 8 dp of
        // spacing separates them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With a null target no open action is drawn, so the bar holds only the read toggle. A
            // target "Devoirs" gives the label "Ouvrir · Devoirs".
            target?.let {
                RowAction(Icons.Rounded.OpenInNew, "Ouvrir · $it", style.color, onOpen)
            }
            // Icon and label name the state a tap leads to: when unread is true the button shows
            // MarkEmailRead with "Marquer lu", otherwise MarkEmailUnread with "Marquer non lu".
            RowAction(
                if (unread) Icons.Rounded.MarkEmailRead else Icons.Rounded.MarkEmailUnread,
                if (unread) "Marquer lu" else "Marquer non lu",
                NativePalette.muted,
                onToggleRead,
            )
        }
    }
}
