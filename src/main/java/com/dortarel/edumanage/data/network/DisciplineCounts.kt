/*
 * Holds a set of discipline counts and one daily presence rate, decoded by kotlinx.serialization
 * from the snake_case JSON keys named in each @SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the payload decodes as zero instead of
 * failing.
 */
@Serializable
data class DisciplineCounts(
    @SerialName("taux_presence_jour") val tauxPresenceJour: Float = 0f,
    @SerialName("absents_nj_jour") val absentsNjJour: Int = 0,
    @SerialName("incidents_ouverts") val incidentsOuverts: Int = 0,
    @SerialName("incidents_en_attente") val incidentsEnAttente: Int = 0,
    @SerialName("sanctions_en_cours") val sanctionsEnCours: Int = 0,
    @SerialName("eleves_en_alerte") val elevesEnAlerte: Int = 0,
    @SerialName("deliberations_planifiees") val deliberationsPlanifiees: Int = 0,
    @SerialName("justifications_en_attente") val justificationsEnAttente: Int = 0,
)
