package com.dortarel.edumanage.data.network

/**
 * Notifications mises en cache + indicateur de fraîcheur.
 */
data class CachedNotifications(
    val items: List<NotificationDto>,
    val fresh: Boolean
)
