/*
 * Serializable response gathering success, anneeScolaire, periodeActive, permissions, counts and
 * modules; every property has a default, so absent keys decode without failing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisciplineOverviewResponse(
    val success: Boolean = false,
    @SerialName("annee_scolaire") val anneeScolaire: String = "",
    @SerialName("periode_active") val periodeActive: DisciplinePeriodeDto = DisciplinePeriodeDto(),
    val permissions: DisciplinePermissionsDto = DisciplinePermissionsDto(),
    val counts: DisciplineCounts = DisciplineCounts(),
    val modules: List<DisciplineModuleEntry> = emptyList()
)
