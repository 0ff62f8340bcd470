/*
 * Decodes a response holding a success flag, annee, one section, and its niveaux and salles lists.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to false, empty strings or empty lists.
 */
@Serializable
data class ComplexeSectionDetailResponse(
    val success: Boolean = false,
    val annee: String = "",
    val section: ComplexeSectionDetailDto = ComplexeSectionDetailDto(),
    val niveaux: List<ComplexeNiveauDto> = emptyList(),
    val salles: List<ComplexeSalleDto> = emptyList()
)
