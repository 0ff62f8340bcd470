/*
 * Serializable per-class record of section, average and count; missing fields default to empty or
 * zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ComplexeClasseRisqueDto(
    val classe: String = "",
    val section: String = "",
    val moyenne: Double = 0.0,
    val eleves: Int = 0
)
