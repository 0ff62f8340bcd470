/*
 * Renders a chat thread inside a column: an error notice, a loading placeholder until the thread
 * response arrives, a notice when the conversation is closed, then a scrolling list. The list
 * shows a header, the messages in order with a day separator whenever the day changes, and then
 * the pending items with a retry callback. The editing, text and deleting states are handed to
 * every row so that row actions can change them.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dortarel.edumanage.data.network.PortalChatMessage
import com.dortarel.edumanage.data.network.PortalConversation
import com.dortarel.edumanage.data.network.PortalConversationInfo
import com.dortarel.edumanage.data.network.PortalMessagesResponse
import com.dortarel.edumanage.ui.native_.NativeLoading
import com.dortarel.edumanage.ui.native_.NativeNotice

private class ThreadViewContent(
    private val error: String?,
    private val thread: PortalMessagesResponse?,
    private val info: PortalConversationInfo?,
    private val conv: PortalConversation,
    private val listState: LazyListState,
    private val who: String,
    private val withType: String,
    private val color: Color,
    private val messages: List<PortalChatMessage>,
    private val onAction: (String, PortalChatMessage, String) -> Unit,
    private val pending: List<Pending>,
    private val onRetry: (Pending) -> Unit,
    private val editing: MutableState<PortalChatMessage?>,
    private val text: MutableState<String>,
    private val deleting: MutableState<PortalChatMessage?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        val error = error
        // The error appears only while no thread has loaded, and the loading placeholder below it
        // still shows; once a thread exists, the error is not shown here.
        if (error != null && thread == null) NativeNotice(error, true)
        val thread = thread
        if (thread == null) {
            NativeLoading(3, "Ouverture de la conversation")
            return
        }
        // The status from info wins over the conversation's own status, which is used only when
        // info is null.
        val status = info?.status ?: conv.status
        if (status == "closed") NativeNotice(
            "Conversation clôturée par l'établissement. Votre réponse la rouvrira.",
        )
        // weight(1f) needs the ColumnScope receiver, so the list takes the column's remaining
        // height.
        LazyColumn(
            modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item("head") { ThreadHeader(who = who, withType = withType, accent = color) }
            // These locals are rebuilt on each run of the list builder and track the previous
            // message while iterating in order.
            var prevDay = ""
            var prevGroup = ""
            messages.forEach { m ->
                val instant = chatInstant(m.ts, m.date)
                val day = instant?.let { dayLabel(it) } ?: ""
                // A message with no resolvable instant gets an empty day, so it adds no separator
                // and does not reset grouping.
                if (day.isNotBlank() && day != prevDay) {
                    prevDay = day
                    // Clearing the group makes the first message after a separator show its
                    // sender, even if the same party sent the one before.
                    prevGroup = ""
                    // The key joins the day and the message id, for example day "Lundi" and id 42
                    // give "dLundi42".
                    item(key = "d$day${m.id}") { DayHeader(day) }
                }
                // The sender is shown only on the first of consecutive messages from the same other party.
                val group = if (m.mine) "me" else m.senderType + m.sender
                // Own messages use the group "me" and never show a sender, but they still update
                // prevGroup, so the next message from the other side shows its sender.
                val showSender = !m.mine && group != prevGroup
                prevGroup = group
                item(key = m.id) {
                    MessageRow(
                        m, instant, showSender = showSender, accent = color,
                        onAction = onAction, editing = editing, text = text,
                        deleting = deleting,
                    )
                }
            }
            // The "p" prefix keeps pending keys apart from message id keys in the same list.
            items(pending.size, key = { "p" + pending[it].key }) { i ->
                PendingItem(pending[i], onRetry)
            }
        }
    }
}
