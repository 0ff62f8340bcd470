package com.dortarel.edumanage.data.network

/**
 * Notifications mises en cache + indicateur de fraîcheur.
 */
data class CachedNotifications(
    val items: List<NotificationDto>,
    val fresh: Boolean,
    /** Hors ligne : raison lisible de l'échec. */
    val reason: String? = null,
    /** Hors ligne faute de réseau (et non refus du serveur). */
    val networkDown: Boolean = false,
)
