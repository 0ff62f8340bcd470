/*
 * Holds the discipline-sanctions reply for kotlinx.serialization, mapping its snake_case keys onto
 * Kotlin properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits any key still decodes, giving false, zero
 * or empty values.
 */
@Serializable
data class DisciplineSanctionsResponse(
    val success: Boolean = false,
    val total: Int = 0,
    val pending: Int = 0,
    val executed: Int = 0,
    @SerialName("can_decide") val canDecide: Boolean = false,
    @SerialName("types_sanctions") val typesSanctions: Map<String, List<String>> = emptyMap(),
    val sanctions: List<DisciplineSanctionDto> = emptyList()
)
