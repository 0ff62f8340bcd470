/*
 * Holds one section summary decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * such as type_section to camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key still decodes; only tauxReussite is nullable, so
 * an absent rate stays null instead of zero.
 */
@Serializable
data class ComplexeSectionSummaryDto(
    val id: Int = 0,
    val code: String = "",
    val libelle: String = "",
    @SerialName("type_section")
    val typeSection: String = "",
    @SerialName("type_label")
    val typeLabel: String = "",
    val couleur: String = "#1d4ed8",
    val actif: Boolean = true,
    val niveaux: Int = 0,
    val classes: Int = 0,
    val eleves: Int = 0,
    @SerialName("taux_reussite")
    val tauxReussite: Double? = null,
    val unite: String = ""
)
