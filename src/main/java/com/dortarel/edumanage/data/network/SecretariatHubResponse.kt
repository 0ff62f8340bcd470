/*
 * Decoded secretariat hub reply that groups sections, totals and result rows with a success flag.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode to false, empty values or a default totals object.
 */
@Serializable
data class SecretariatHubResponse(
    val success: Boolean = false,
    val annee: String = "",
    val sections: List<SecretariatSectionDto> = emptyList(),
    val totaux: SecretariatTotauxDto = SecretariatTotauxDto(),
    val resultats: List<SecretariatResultDto> = emptyList(),
)
