/*
 * Describes one record exchanged as JSON through kotlinx.serialization, with SerialName mapping
 * snake_case keys to camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to 0 or an empty string
 * instead of failing.
 */
@Serializable
data class DisciplinePresenceDto(
    val id: Int = 0,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    @SerialName("date_presence") val datePresence: String = "",
    val periode: String = "",
    val statut: String = "",
    @SerialName("heure_arrivee") val heureArrivee: String = "",
)
