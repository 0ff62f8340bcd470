/*
 * Decodes a portal bulletins payload with kotlinx.serialization; every field has a default, so
 * keys missing from the JSON decode without error.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When absent, hasStudent and allowed default to true, strings to empty, and lists to empty.
 */
@Serializable
data class PortalBulletinsResponse(
    @SerialName("has_student") val hasStudent: Boolean = true,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val children: List<PortalChild> = emptyList(),
    val allowed: Boolean = true,
    @SerialName("access_message") val accessMessage: String = "",
    val note: String = "",
    val bulletins: List<PortalBulletin> = emptyList(),
)
