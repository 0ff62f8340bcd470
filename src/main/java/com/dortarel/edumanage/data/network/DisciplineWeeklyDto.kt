/*
 * Decodable weekly counts; every field defaults to empty or zero, and JSON key absents_nj fills
 * absentsNj.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisciplineWeeklyDto(
    val semaine: String = "",
    val total: Int = 0,
    val presents: Int = 0,
    @SerialName("absents_nj") val absentsNj: Int = 0,
    val retards: Int = 0,
)
