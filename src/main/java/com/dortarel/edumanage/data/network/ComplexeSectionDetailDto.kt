/*
 * Holds one section's detail as decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * to camelCase properties through SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes; moyenne,
 * tauxReussite and structureId stay null when absent rather than falling back to zero.
 */
@Serializable
data class ComplexeSectionDetailDto(
    val id: Int = 0,
    val code: String = "",
    val libelle: String = "",
    @SerialName("type_section") val typeSection: String = "",
    @SerialName("type_label") val typeLabel: String = "",
    val couleur: String = "#1d4ed8",
    val actif: Boolean = true,
    @SerialName("structure_id") val structureId: Int? = null,
    @SerialName("structure_nom") val structureNom: String = "",
    val niveaux: Int = 0,
    val classes: Int = 0,
    val eleves: Int = 0,
    val moyenne: Double? = null,
    @SerialName("taux_reussite") val tauxReussite: Double? = null,
    val kind: String = "notes",
)
