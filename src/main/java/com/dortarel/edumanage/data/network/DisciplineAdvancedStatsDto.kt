/*
 * Holds five lists of discipline statistics that kotlinx.serialization decodes from JSON, each
 * bound by SerialName to a snake_case key.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so a response that omits any of these keys still decodes without
 * error.
 */
@Serializable
data class DisciplineAdvancedStatsDto(
    @SerialName("evolution_hebdo") val evolutionHebdo: List<DisciplineWeeklyDto> = emptyList(),
    @SerialName("repartition_statuts") val repartitionStatuts: List<DisciplineStatusCountDto> = emptyList(),
    @SerialName("top_absents") val topAbsents: List<DisciplineAbsentDto> = emptyList(),
    @SerialName("incidents_par_mois") val incidentsParMois: List<DisciplineMonthCountDto> = emptyList(),
    @SerialName("presences_par_classe") val presencesParClasse: List<DisciplineClassPresenceDto> = emptyList()
)
