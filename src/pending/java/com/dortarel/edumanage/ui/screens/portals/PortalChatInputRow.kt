/*
 * Composes the portal chat's message input row: a text field and a send button sitting side by
 * side. Every piece of state lives in MutableState handles that the caller passes in, so typing
 * and sending update values the rest of the screen can also read. The button is enabled only when
 * the text is not blank and no send is in progress. A click hands all of the state, the coroutine
 * scope and the send function to submitPortalChat.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.PortalConversation
import com.dortarel.edumanage.data.network.PortalSendMessageRequest
import com.dortarel.edumanage.data.network.PortalSendMessageResponse
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlin.Result

import kotlinx.coroutines.CoroutineScope

/** The message input row of the portal chat screen. */
class PortalChatInputRow(
    private val scope: CoroutineScope,
    private val opened: MutableState<PortalConversation?>,
    private val subject: MutableState<String>,
    private val text: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val composing: MutableState<Boolean>,
    private val refresh: MutableState<Int>,
    private val send: suspend (PortalSendMessageRequest) -> Result<PortalSendMessageResponse>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function. It reads text and
     * sending during composition, so the button's enabled state recomposes whenever either value
     * changes.
     */
    @Composable
    operator fun invoke() {
        // The row is vertically centred, so the button stays level with the middle of the field as
        // the field grows taller.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the field all width the button does not use. Each keystroke writes
            // straight into the shared text state, and the field grows to at most four visible
            // lines.
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message…") },
                maxLines = 4,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = NativePalette.field,
                    unfocusedContainerColor = NativePalette.field,
                    focusedBorderColor = NativePalette.blue,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            // For example, text "   " is blank, so the button is disabled; "hi" with sending false
            // enables it. The arguments passed to submitPortalChat follow a different order from
            // the constructor's, so keep them positional as shown.
            FilledIconButton(
                enabled = text.value.isNotBlank() && !sending.value,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = NativePalette.blue),
                onClick = {
                    submitPortalChat(
                        scope, opened, subject, sending, send,
                        text, error, composing, refresh,
                    )
                },
            ) {
                // "Send" serves as the icon's accessibility description, and the auto-mirrored
                // icon flips in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.Send, "Send", Modifier.size(20.dp))
            }
        }
    }
}
