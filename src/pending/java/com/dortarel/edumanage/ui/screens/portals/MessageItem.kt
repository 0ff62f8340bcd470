/*
 * Renders one delivered message as a Bubble inside a lazy list item. It also decides whether the
 * bubble gets edit and delete callbacks. These callbacks write into MutableState holders owned by
 * the caller: editing and text for edits, deleting for removals. The caller reads those states to
 * show its editor or its delete confirmation.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.dortarel.edumanage.data.network.PortalChatMessage

import kotlinx.datetime.Instant

/** A delivered message; carries its [message] and derived presentation flags. */
private class MessageItem(
    private val message: PortalChatMessage,
    private val at: Instant,
    private val showName: Boolean,
    private val color: Color,
    private val onAction: ((String, PortalChatMessage, String) -> Unit)?,
    private val editing: MutableState<PortalChatMessage?>,
    private val text: MutableState<String>,
    private val deleting: MutableState<PortalChatMessage?>,
) {
    /**
     * A callback exists only when onAction is non-null and the message is mine, allowed for that
     * action and not deleted; otherwise null is passed. remember(message) keeps the same lambda
     * across recompositions until the message changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() = Bubble(
        message, at, showName, color,
        onEdit = if (onAction != null && message.mine && message.canEdit && !message.deleted)
            remember(message) { {
                // Marks this message as the one being edited and puts its current body into the
                // shared text state, so editing starts from the existing wording.
                editing.value = message
                text.value = message.message
            } } else null,
        onDelete = if (onAction != null && message.mine && message.canDelete && !message.deleted)
            remember(message) { { deleting.value = message } } else null,
    )
}
