package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Réponse de configuration des résultats : config, périodes et accès.
 */
@Serializable
data class ResultsConfigResponse(
    val success: Boolean = false,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    val matricule: String = "",
    val config: ResultsConfigDto = ResultsConfigDto(),
    val periodes: List<ResultsPeriodDto> = emptyList(),
    val access: Map<String, ResultsAccessDto> = emptyMap(),
)
