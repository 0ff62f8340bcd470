/*
 * Holds one student's line of a discipline report, decoded from JSON by kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a missing key decodes as an empty string or zero.
 */
@Serializable
data class DisciplineReportStudentDto(
    val matricule: String = "",
    val nom: String = "",
    val presents: Int = 0,
    @SerialName("absences_nj") val absencesNj: Int = 0,
    @SerialName("score_conduite") val scoreConduite: Float = 0f,
    val mention: String = "",
    @SerialName("nb_incidents") val nbIncidents: Int = 0
)
