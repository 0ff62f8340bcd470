/*
 * Models a discipline dossier decoded from JSON with kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as null, zero, empty text or empty
 * lists; two properties read snake_case keys.
 */
@Serializable
data class DisciplineDossierDto(
    val eleve: DisciplineEleveDto? = null,
    @SerialName("score_conduite") val scoreConduite: Float = 0f,
    val mention: String = "",
    val incidents: List<DisciplineIncidentDto> = emptyList(),
    val sanctions: List<DisciplineSanctionDto> = emptyList(),
    @SerialName("stats_presences") val statsPresences: DisciplinePresenceStatsDto? = null,
)
