/*
 * Decoded body of a discipline deliberation detail reply; every field has a default, so absent
 * keys still decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only canDecide is renamed, from the JSON key can_decide.
 */
@Serializable
data class DisciplineDeliberationDetailResponse(
    val success: Boolean = false,
    val deliberation: DisciplineDeliberationDto = DisciplineDeliberationDto(),
    val decisions: List<DisciplineDecisionDto> = emptyList(),
    @SerialName("can_decide") val canDecide: Boolean = false,
)
