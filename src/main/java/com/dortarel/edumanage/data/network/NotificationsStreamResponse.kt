/*
 * Holds one decoded notifications stream reply; any field missing from the JSON falls back to an
 * empty list, zero or false.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationsStreamResponse(
    val notifications: List<NotificationDto> = emptyList(),
    @SerialName("last_id") val lastId: Int = 0,
    val timeout: Boolean = false,
)
