/*
 * Serializable reply carrying one structure and its section summaries; defaults let decoding
 * succeed when keys are missing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ComplexeStructureDetailResponse(
    val success: Boolean = false,
    val annee: String = "",
    val structure: ComplexeStructureDetailDto = ComplexeStructureDetailDto(),
    val sections: List<ComplexeSectionSummaryDto> = emptyList(),
)
