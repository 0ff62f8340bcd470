/*
 * Portal messaging screen that shows one of three views, chosen from its state: a compose form, an
 * opened thread, or the conversation list. The first effect fetches the list with load(0). The
 * second fetches the open thread with load(id). Both re-run whenever the reload counter changes.
 * submit sends either a new conversation or a reply, then bumps reload so the list and the thread
 * refresh together. The single error string is shown by whichever view is visible.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortarel.edumanage.data.network.PortalConversation
import com.dortarel.edumanage.data.network.PortalMessagesResponse
import com.dortarel.edumanage.data.network.PortalSendMessageRequest
import com.dortarel.edumanage.data.network.PortalSendMessageResponse
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeFormSection
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeTextField
import com.dortarel.edumanage.ui.native_.nativeRelativeTime
import com.dortarel.edumanage.ui.nav.PlatformBackHandler
import kotlinx.coroutines.launch

/** Messagerie du portail. */
@Composable
fun PortalChatScreen(
    load: suspend (Int?) -> Result<PortalMessagesResponse>,
    send: suspend (PortalSendMessageRequest) -> Result<PortalSendMessageResponse>,
    onBack: () -> Unit,
) {
    // Click handlers are not suspend functions, so submit launches the send in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    var conversations by remember { mutableStateOf<List<PortalConversation>>(emptyList()) }
    var opened by remember { mutableStateOf<PortalConversation?>(null) }
    var thread by remember { mutableStateOf<PortalMessagesResponse?>(null) }
    var composing by remember { mutableStateOf(false) }
    var newSubject by remember { mutableStateOf("") }
    var newText by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to re-run both effects; the send path and the
    // retry notices both use it.
    var reload by remember { mutableStateOf(0) }

    // Liste des conversations (identifiant 0).
    LaunchedEffect(reload) {
        // On failure, conversations keeps its previous value, so cards already loaded stay visible
        // under the error notice; loading is cleared after either outcome.
        loading = true
        load(0).onSuccess { resp ->
            conversations = resp.conversations
            error = null
        }.onFailure { error = it.userFacingMessage() }
        loading = false
    }
    // Keyed on both opened and reload, so tapping a card or any reload refetches the thread; with
    // nothing open it returns without touching state.
    LaunchedEffect(opened, reload) {
        val c = opened ?: return@LaunchedEffect
        // On failure `thread` stays null, so the error notice shows above the spinner and offers
        // a retry.
        load(c.id).onSuccess { thread = it }.onFailure { error = it.userFacingMessage() }
    }

    // Retour matériel : ferme la nouvelle conversation ou le fil.
    PlatformBackHandler(enabled = opened != null || composing) {
        // Clearing thread as well makes a reopened conversation show the spinner rather than the
        // previous thread's messages.
        opened = null
        thread = null
        composing = false
    }

    // opened and the trimmed subject are captured before launching, so the request and the
    // follow-up navigation use the click-time values even if the user leaves the view mid-send.
    fun submit() {
        val conv = opened
        val subj = newSubject.trim()
        // Set before the launch so the button shows busy at once; it is reset after either
        // outcome.
        sending = true
        scope.launch {
            // A new conversation is sent with id 0 and its subject; a reply carries the open
            // conversation's id and a blank subject. Example: composing with subject "  " gives
            // conversationId 0 and subject "".
            val body = PortalSendMessageRequest(
                conversationId = conv?.id ?: 0,
                subject = if (conv == null) subj else "",
                message = newText.trim(),
            )
            send(body).onSuccess { res ->
                newText = ""; newSubject = ""; error = null
                // Only a new conversation changes view. It leaves compose mode and opens a local
                // PortalConversation built from the returned id. That change fires the thread
                // effect, while reload++ refreshes the list. A blank subject is shown as "Sans
                // objet".
                if (conv == null) {
                    composing = false
                    opened = PortalConversation(res.conversationId, subj.ifBlank { "Sans objet" })
                }
                reload++
            }.onFailure { error = it.userFacingMessage() }
            sending = false
        }
    }

    when {
        // composing is checked first, so the compose form wins over an open thread. Its back
        // action keeps the typed subject and text.
        composing -> NativePage("Nouveau message", onBack = { composing = false }) {
            error?.let { NativeNotice(it, true) }
            NativeFormSection("Message à l'Administration") {
                NativeTextField(newSubject, { newSubject = it }, "Objet")
                NativeTextField(newText, { newText = it }, "Message", minHeight = 160)
            }
            // Enabled only when the message text is non-blank; the subject may be empty.
            NativeButton("Envoyer", onClick = ::submit, enabled = newText.isNotBlank(), busy = sending, icon = Icons.AutoMirrored.Rounded.Send)
        }

        // The branch condition guarantees opened is non-null here; the !! is still needed because
        // a delegated var cannot be smart-cast.
        opened != null -> NativePage(
            title = opened!!.subject.ifBlank { "Conversation" },
            onBack = { opened = null; thread = null },
            bottomBar = {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    NativeTextField(newText, { newText = it }, "Message")
                    NativeButton("Envoyer", onClick = ::submit, enabled = newText.isNotBlank(), busy = sending, icon = Icons.AutoMirrored.Rounded.Send)
                }
            },
        ) {
            // Retry bumps reload, which refetches both the list and the open thread.
            error?.let { msg -> NativeNotice(msg, true, { reload++ }) }
            val msgs = thread?.messages
            // A null thread means the fetch is still pending or has failed. In both cases the
            // spinner shows, under any error notice.
            if (msgs == null) NativeLoading(3)
            else if (msgs.isEmpty()) NativeNotice("Aucun message dans cette conversation.")
            else msgs.forEach { msg ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (msg.mine) Alignment.End else Alignment.Start) {
                    // Bubbles are capped at 300dp wide; the user's own messages are blue with
                    // white text and right-aligned by the outer Column.
                    Column(
                        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                            .background(if (msg.mine) NativePalette.blue else NativePalette.surface)
                            .padding(12.dp),
                    ) {
                        Text(msg.message, color = if (msg.mine) Color.White else NativePalette.text, fontSize = 14.sp)
                    }
                    // Footer reads sender, a middle dot, then relative time, with " · modifié"
                    // appended only for edited messages.
                    Text(
                        msg.sender + " · " + nativeRelativeTime(msg.date) + if (msg.edited) " · modifié" else "",
                        Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                        color = NativePalette.muted, fontSize = 11.sp,
                    )
                }
            }
        }

        else -> NativePage(
            "Messagerie",
            onBack = onBack,
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { composing = true; error = null },
                    containerColor = NativePalette.blue, contentColor = Color.White,
                ) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Nouveau message")
                }
            },
        ) {
            // Same retry as the thread view; it reloads the list through the first effect.
            error?.let { msg -> NativeNotice(msg, true, { reload++ }) }
            // The spinner appears only while nothing is cached, so later reloads keep the existing
            // cards on screen. The empty notice appears once loading ends with no conversations.
            if (loading && conversations.isEmpty()) NativeLoading(3)
            else if (conversations.isEmpty()) NativeNotice("Sélectionnez une conversation ou créez un nouveau message.")
            // Tapping a card sets opened and clears thread, which triggers the thread fetch and
            // shows the spinner meanwhile.
            conversations.forEach { c ->
                NativeCard(onClick = { opened = c; thread = null }, contentPadding = PaddingValues(12.dp)) {
                    Text(c.subject.ifBlank { "Sans objet" }, color = NativePalette.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A conversation with no lastMessage shows the pending-reply text instead.
                    Text(c.lastMessage ?: "Votre message est en attente de réponse", color = NativePalette.muted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(nativeRelativeTime(c.lastMessageDate), color = NativePalette.quietHero, fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        // The badge is drawn only for a positive count; for example, 2 renders "2
                        // non lu(s)".
                        c.unreadCount.takeIf { it > 0 }?.let {
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(NativePalette.pink).padding(horizontal = 8.dp, vertical = 2.dp)) {
                                Text("$it non lu(s)", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
