/*
 * Holds a decoded messages payload; every field has an empty or null default, so a response
 * carrying only some keys still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PortalMessagesResponse(
    val conversations: List<PortalConversation> = emptyList(),
    val messages: List<PortalChatMessage> = emptyList(),
    val recipients: List<PortalRecipient> = emptyList(),
    val conversation: PortalConversationInfo? = null
)
