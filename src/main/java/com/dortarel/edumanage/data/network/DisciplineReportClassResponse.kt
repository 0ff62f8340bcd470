/*
 * Decodes a class discipline report: success flag, class and period labels, a summary object and a
 * list of per-student entries.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false, empty strings, a default summary or an empty student
 * list.
 */
@Serializable
data class DisciplineReportClassResponse(
    val success: Boolean = false,
    val classe: String = "",
    val periode: String = "",
    @SerialName("periode_label") val periodeLabel: String = "",
    val summary: DisciplineReportSummaryDto = DisciplineReportSummaryDto(),
    val eleves: List<DisciplineReportStudentDto> = emptyList(),
)
