/*
 * Draws the white send-button icon, which becomes a check mark labelled for saving while a message
 * is being edited.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dortarel.edumanage.data.network.PortalChatMessage

@Composable
internal fun ThreadViewEditIcon(editingMsg: MutableState<PortalChatMessage?>) {
    // Any non-null editingMsg means edit mode; the icon and its content description both read it,
    // so they always switch together.
    Icon(
        if (editingMsg.value != null) Icons.Rounded.Check else Icons.AutoMirrored.Rounded.Send,
        contentDescription = if (editingMsg.value != null) "Enregistrer" else "Envoyer",
        tint = Color.White
    )
}
