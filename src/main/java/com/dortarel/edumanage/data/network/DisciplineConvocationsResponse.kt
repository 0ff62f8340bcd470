/*
 * Holds the decoded JSON response that lists discipline convocations, using kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys fall back to false, zero or an empty list, and the key can_convoquer maps to
 * canConvoquer.
 */
@Serializable
data class DisciplineConvocationsResponse(
    val success: Boolean = false,
    val total: Int = 0,
    @SerialName("can_convoquer") val canConvoquer: Boolean = false,
    val convocations: List<DisciplineConvocationDto> = emptyList()
)
