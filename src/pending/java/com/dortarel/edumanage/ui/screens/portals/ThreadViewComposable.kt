/*
 * Renders the message composer at the bottom of a portal chat thread: an optional banner for the
 * message being edited, then a text field and a send button. The banner, the field and the send
 * handler all read and write the shared editing and draft states through helper functions, so
 * clearing either state returns the composer to new-message mode. The class is itself a composable
 * function value taking a composer and change flags, so an instance can be passed where composable
 * content is expected. On send, the trimmed draft goes either to onAction as an "edit" or to
 * onSend, and the field is then emptied.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalChatMessage
import com.dortarel.edumanage.ui.native_.NativePalette

/**
 * editing holds the message being edited, or null when composing a new one; text is the draft;
 * color is used only for the focused border of the field.
 */
internal class ThreadViewComposable(
    private val editing: MutableState<PortalChatMessage?>,
    private val text: MutableState<String>,
    private val color: Color,
    private val onAction: ((String, PortalChatMessage, String?) -> Unit)?,
    private val onSend: (String) -> Unit
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The banner appears only while a message is being edited, and shows that message's
            // original text cut to one ellipsized line.
            threadViewEditing(editing)?.let { editingMessage ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(NativePalette.soft(NativePalette.blue)).padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.Edit, null, modifier = Modifier.size(18.dp), tint = NativePalette.blue)
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Modifier le message", color = NativePalette.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(editingMessage.message, color = NativePalette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Cancelling clears both the editing target and the draft, so the next send
                    // creates a new message instead of editing.
                    IconButton(
                        onClick = {
                            setThreadViewEditing(editing, null)
                            setThreadViewText(text, "")
                        },
                        content = ComposableSingletons.PortalChatScreenKt.lambda69266192
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The field shows whatever the shared draft state currently holds, so other code
                // that sets it, such as starting an edit, changes what the field displays.
                val textValue = threadViewText(text)
                OutlinedTextField(
                    value = textValue,
                    // Input longer than 5000 characters is ignored
                    onValueChange = remember { { value: String -> if (value.length <= 5000) setThreadViewText(text, value) } },
                    modifier = Modifier.weight(1f).animateContentSize(),
                    placeholder = ComposableSingletons.PortalChatScreenKt.lambda20102702,
                    maxLines = 5,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = NativePalette.field, unfocusedContainerColor = NativePalette.field, focusedBorderColor = color, unfocusedBorderColor = Color.Transparent)
                )
                // isNotBlank disables the button for a whitespace-only draft; the click handler
                // still trims and re-checks, so "  hi " is sent as "hi".
                val enabled = threadViewText(text).isNotBlank()
                FilledIconButton(
                    onClick = remember(onAction, onSend) {
                        {
                            val value = threadViewText(text).trim()
                            if (value.isNotEmpty()) {
                                // Saves the edited message when editing, otherwise sends a new one
                                val currentEditing = threadViewEditing(editing)
                                if (currentEditing != null) {
                                    // When onAction is null, the edit is not delivered, yet the
                                    // editing target and the draft are still cleared below.
                                    onAction?.invoke("edit", currentEditing, value)
                                    setThreadViewEditing(editing, null)
                                } else {
                                    onSend(value)
                                }
                                // The draft is emptied after either branch, so a successful send
                                // or edit always leaves an empty field.
                                setThreadViewText(text, "")
                            }
                        }
                    },
                    modifier = Modifier.size(52.dp),
                    enabled = enabled,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = NativePalette.blue),
                    content = threadViewButtonContent(editing)
                )
            }
        }
    }
}
