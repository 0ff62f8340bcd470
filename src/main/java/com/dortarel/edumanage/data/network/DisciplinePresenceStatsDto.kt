/*
 * Decodes per-discipline presence statistics, mapping snake_case JSON keys onto camelCase
 * properties; any missing key yields zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisciplinePresenceStatsDto(
    @SerialName("total_jours")    val totalJours:    Int   = 0,
    @SerialName("jours_present")  val joursPresent:  Int   = 0,
    @SerialName("absences_nj")    val absencesNj:    Int   = 0,
    @SerialName("absences_j")     val absencesJ:     Int   = 0,
                                  val retards:       Int   = 0,
    @SerialName("taux_presence")  val tauxPresence:  Float = 0f
)
