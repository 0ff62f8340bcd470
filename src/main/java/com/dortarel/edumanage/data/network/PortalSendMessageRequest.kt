package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for sending a portal message. */
@Serializable
data class PortalSendMessageRequest(
    @SerialName("conversation_id") val conversationId: Int = 0,
    val subject: String = "",
    val message: String = "",
    @SerialName("recipient_type") val recipientType: String = "admin",
    @SerialName("recipient_id") val recipientId: String = "1",
)
