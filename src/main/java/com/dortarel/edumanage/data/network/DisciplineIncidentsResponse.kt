/*
 * Holds a decoded JSON reply listing discipline incidents, with available periods, the active
 * period, the period filter, a pending count and declare or validate permissions.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing any key still decodes, leaving false, zero,
 * empty lists or a default period.
 */
@Serializable
data class DisciplineIncidentsResponse(
    val success: Boolean = false,
    val total: Int = 0,
    val incidents: List<DisciplineIncidentDto> = emptyList(),
    val periodes: List<DisciplinePeriodeDto> = emptyList(),
    @SerialName("periode_active") val periodeActive: DisciplinePeriodeDto = DisciplinePeriodeDto(),
    @SerialName("periode_filtre") val periodeFiltre: String = "",
    @SerialName("nb_en_attente") val nbEnAttente: Int = 0,
    @SerialName("can_declare") val canDeclare: Boolean = false,
    @SerialName("can_validate") val canValidate: Boolean = false
)
