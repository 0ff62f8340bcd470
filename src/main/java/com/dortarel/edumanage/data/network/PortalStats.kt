/*
 * Carries summary figures for the portal, decoded with kotlinx.serialization from snake_case JSON
 * keys.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to zero, so a response that lacks any of these keys still decodes.
 */
@Serializable
data class PortalStats(
    @SerialName("total_evaluations") val totalEvaluations: Int = 0,
    @SerialName("moyenne_generale") val moyenneGenerale: Double = 0.0,
    @SerialName("reste_a_payer") val resteAPayer: Double = 0.0,
    @SerialName("total_paye") val totalPaye: Double = 0.0,
    @SerialName("total_attendu") val totalAttendu: Double = 0.0
)
