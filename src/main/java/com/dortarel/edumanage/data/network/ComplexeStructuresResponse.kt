/*
 * Serializable reply listing structures with a total count; each field defaults when its key is
 * absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ComplexeStructuresResponse(
    val success: Boolean = false,
    val annee: String = "",
    val total: Int = 0,
    val structures: List<ComplexeStructureDto> = emptyList(),
)
