/*
 * Renders a form for writing a new message to one recipient, with all of its state held in
 * MutableState objects that the caller owns, so the caller can read, pre-fill or reset it. The
 * category chips, subject field and body field each write to their own state. The send button
 * combines them into a PortalSendMessageRequest and runs onSend in the given scope. While a send
 * is running, the sending flag disables the button, and the result either clears the body or
 * stores an error message.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Title
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalRecipient
import com.dortarel.edumanage.data.network.PortalSendMessageRequest
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeField
import com.dortarel.edumanage.ui.native_.NativePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Rédaction d'un nouveau message : motif, objet, corps et envoi au destinataire choisi. */
@Composable
internal fun PortalChatComposeMessageContent(
    scope: CoroutineScope,
    onSend: suspend (PortalSendMessageRequest) -> Result<Unit>,
    cats: List<String>,
    category: MutableState<String>,
    subject: MutableState<String>,
    text: MutableState<String>,
    to: MutableState<PortalRecipient?>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("MOTIF", color = NativePalette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At most one category is chosen at a time, and tapping the selected chip clears it to
            // the empty string. For example, with cats ["A","B"] and "A" selected, tapping A gives
            // "" and tapping B gives "B".
            cats.forEach { s ->
                FilterChip(
                    selected = category.value == s,
                    onClick = { category.value = if (category.value == s) "" else s },
                    label = { Text(s) },
                    leadingIcon = if (category.value == s) { { Icon(Icons.Rounded.Check, null, Modifier.size(16.dp)) } } else null,
                )
            }
        }
        // The subject is cut to its first 120 characters, so a longer paste is shortened rather
        // than rejected.
        NativeField(
            value = subject.value,
            onValueChange = { subject.value = it.take(120) },
            label = "Objet (facultatif)",
            icon = Icons.Rounded.Title,
        )
        // Any edit that would make the body longer than 5000 characters is dropped whole, so a
        // paste that crosses the limit leaves the previous text unchanged. The counter below the
        // field shows the current length.
        OutlinedTextField(
            value = text.value,
            onValueChange = { if (it.length <= 5000) text.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            placeholder = { Text("Votre message…") },
            supportingText = { Text("${text.value.length} / 5000") },
            colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = NativePalette.field, unfocusedContainerColor = NativePalette.field, focusedBorderColor = NativePalette.blue, unfocusedBorderColor = Color.Transparent),
            shape = RoundedCornerShape(14.dp),
        )

        // The sent subject joins the category and the trimmed subject, leaving out blank parts.
        // For example, "Absence" and " Retard " give "Absence · Retard", and two blanks give "".
        // The previous error is cleared before the launch so it does not stay on screen during a
        // new attempt.
        NativeButton(
            text = "Envoyer",
            onClick = {
                val r = to.value ?: return@NativeButton
                val subj = listOf(category.value, subject.value.trim()).filter { it.isNotBlank() }.joinToString(" · ")
                sending.value = true; error.value = null
                scope.launch {
                    // The body is read when the coroutine runs, and it is cleared only on success,
                    // so a failed send keeps the draft for a retry.
                    onSend(PortalSendMessageRequest(to = r, text = text.value, subject = subj))
                        .onSuccess { text.value = "" }
                        .onFailure { error.value = it.message }
                    // Clearing sending after either outcome turns the button back on, since the
                    // enabled condition blocks further sends while this flag is true.
                    sending.value = false
                }
            },
            enabled = to.value != null && text.value.isNotBlank() && !sending.value,
            loading = sending.value,
            icon = Icons.AutoMirrored.Rounded.Send,
            modifier = Modifier.fillMaxWidth(),
        )

        // The notice below the form tells the user that only they and the recipient can see the
        // exchange.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Rounded.Lock, null, Modifier.size(14.dp), tint = NativePalette.green)
            Text("Seuls vous et le destinataire voyez cet échange. Restez courtois : les messages sont conservés par l'établissement.", color = NativePalette.muted, fontSize = 11.sp)
        }
    }
}
