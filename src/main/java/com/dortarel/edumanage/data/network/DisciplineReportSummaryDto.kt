/*
 * Holds a discipline report's summary counts, decoded from JSON; a missing key decodes as zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisciplineReportSummaryDto(
    val eleves: Int = 0,
    val presents: Int = 0,
    val absences: Int = 0,
    val incidents: Int = 0,
    @SerialName("score_moyen") val scoreMoyen: Float = 0f
)
