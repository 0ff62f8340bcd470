/*
 * Decodes a discipline statistics reply into a success flag, a school year read from
 * annee_scolaire, and nested stats.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults fill in any key missing from the JSON.
 */
@Serializable
data class DisciplineStatsResponse(
    val success: Boolean = false,
    @SerialName("annee_scolaire") val anneeScolaire: String = "",
    val stats: DisciplineAdvancedStatsDto = DisciplineAdvancedStatsDto(),
)
