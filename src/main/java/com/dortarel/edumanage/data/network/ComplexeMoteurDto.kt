/*
 * Carries one decoded record: labels, a color, counts and an optional success rate.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that omits a key still decodes.
 */
@Serializable
data class ComplexeMoteurDto(
    val type: String = "",
    val label: String = "",
    val couleur: String = "#1d4ed8",
    val sections: Int = 0,
    val eleves: Int = 0,
    @SerialName("taux_reussite") val tauxReussite: Double? = null,
    val unite: String = "",
)
