package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One conversation of the portal messages list. Every field has a default, so JSON missing any key still decodes. A missing last message decodes as null.
 */
@Serializable
data class PortalConversation(
    val id: Int = 0,
    val subject: String = "",
    val status: String = "",
    @SerialName("last_message") val lastMessage: String? = null,
    @SerialName("last_message_date") val lastMessageDate: String = "",
    @SerialName("unread_count") val unreadCount: Int = 0,
)
