/*
 * Runs the given action on one chat message, and on success reloads the conversation thread,
 * clears any error and bumps a refresh counter; on failure it stores a user-facing error message
 * instead.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.PortalChatMessage
import com.dortarel.edumanage.data.network.PortalConversation
import com.dortarel.edumanage.data.network.PortalMessagesResponse
import com.dortarel.edumanage.data.network.userFacingMessage

/** Envoyer / modifier le message, puis recharger le fil ([loadThread] se charge de [PortalConversation.id]). */
internal suspend fun sendPortalChatMessage(
    act: suspend (String, Int, String) -> Result<Unit>,
    action: String,
    m: PortalChatMessage,
    conv: PortalConversation,
    body: String,
    loadThread: suspend (Int) -> Result<PortalMessagesResponse>,
    thread: MutableState<PortalMessagesResponse?>,
    localErr: MutableState<String?>,
    refresh: MutableState<Int>
) {
    act(action, m.id, body).onSuccess {
        // A failed reload keeps the old thread value, yet the error below is still cleared.
        loadThread(conv.id).onSuccess { thread.value = it }
        localErr.value = null
        // The counter only increases, e.g. 3 becomes 4.
        refresh.value = refresh.value + 1
    }.onFailure { localErr.value = it.userFacingMessage() }
}
