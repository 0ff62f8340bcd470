/*
 * Decoded server reply with deliberations, a total, class and periode strings, and a decision
 * flag; absent JSON keys take the defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only canDecide is renamed, read from the JSON key can_decide.
 */
@Serializable
data class DisciplineDeliberationsResponse(
    val success: Boolean = false,
    val total: Int = 0,
    val deliberations: List<DisciplineDeliberationDto> = emptyList(),
    val classes: List<String> = emptyList(),
    val periodes: List<String> = emptyList(),
    @SerialName("can_decide") val canDecide: Boolean = false
)
