/*
 * Holds the notification list carried by a serialized response.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * An absent notifications field decodes as an empty list.
 */
@Serializable
data class NotificationsResponse(
    val notifications: List<NotificationDto> = emptyList(),
)
