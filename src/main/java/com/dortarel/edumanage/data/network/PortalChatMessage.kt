package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One portal chat message. Every field is optional on the wire and falls back
 * to its default when absent.
 */
@Serializable
data class PortalChatMessage(
    val id: Int = 0,
    val mine: Boolean = false,
    val sender: String = "",
    val message: String = "",
    val date: String = "",
    val edited: Boolean = false,
    val ts: Long = 0L,
    @SerialName("sender_type") val senderType: String = "",
    val read: Boolean = false,
    val deleted: Boolean = false,
    @SerialName("can_edit") val canEdit: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
)
