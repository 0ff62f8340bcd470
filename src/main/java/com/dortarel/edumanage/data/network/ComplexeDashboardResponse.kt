/*
 * Describes the dashboard JSON reply as one serializable data class, with a default for every
 * field so a reply that omits a key still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys such as health_global to the camelCase properties; a reply
 * without health_color decodes to "#16a34a", and missing lists decode as empty.
 */
@Serializable
data class ComplexeDashboardResponse(
    val success: Boolean = false,
    val annee: String = "",
    @SerialName("health_global")   val healthGlobal: Int = 0,
    @SerialName("health_label")    val healthLabel: String = "",
    @SerialName("health_color")    val healthColor: String = "#16a34a",
    val totaux: ComplexeTotauxDto = ComplexeTotauxDto(),
    val moteurs: List<ComplexeMoteurDto> = emptyList(),
    @SerialName("classes_a_risque") val classesARisque: List<ComplexeClasseRisqueDto> = emptyList(),
    val alertes: List<ComplexeAlerteDto> = emptyList()
)
