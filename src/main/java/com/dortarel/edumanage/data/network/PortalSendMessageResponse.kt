package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response to sending a portal message. */
@Serializable
data class PortalSendMessageResponse(
    @SerialName("conversation_id") val conversationId: Int = 0,
    @SerialName("message_id") val messageId: Int = 0,
    val ts: Long = 0L,
)
