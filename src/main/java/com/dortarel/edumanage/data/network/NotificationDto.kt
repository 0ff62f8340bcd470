package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes.
 */
@Serializable
data class NotificationDto(
    val id: Int = 0,
    val titre: String = "",
    val corps: String = "",
    /** Type de notification (annonce par défaut). */
    val type: String = "annonce",
    @SerialName("created_at") val createdAt: String = "",
    /**
     * Catégorie optionnelle : préférée à [type] dans [category] lorsqu'elle n'est pas vide.
     */
    val kind: String? = null,
    val matricule: String? = null,
    val ref: String? = null,
) {
    /**
     * A null or whitespace-only kind falls back to type, which is "annonce" if absent.
     */
    val category: String get() = kind?.takeIf { it.isNotBlank() } ?: type
}
