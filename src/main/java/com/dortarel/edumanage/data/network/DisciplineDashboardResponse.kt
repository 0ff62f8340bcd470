/*
 * Models the JSON body of a discipline dashboard reply for kotlinx.serialization, mapping
 * snake_case keys through SerialName, with defaults so that keys missing from the body decode to
 * empty values.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Since success defaults to false, a body without that key decodes as unsuccessful.
 */
@Serializable
data class DisciplineDashboardResponse(
    val success: Boolean = false,
    @SerialName("annee_scolaire") val anneeScolaire: String = "",
    val stats: DisciplineStatsDto = DisciplineStatsDto(),
    @SerialName("top_classes") val topClasses: List<DisciplineTopClassDto> = emptyList(),
    val alertes: List<DisciplineAlertDto> = emptyList(),
    @SerialName("incidents_recents") val incidentsRecents: List<DisciplineIncidentDto> = emptyList(),
)
