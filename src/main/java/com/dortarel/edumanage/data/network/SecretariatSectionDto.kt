/*
 * Describes one secretariat section summary that kotlinx.serialization decodes from JSON, mapping
 * snake_case keys onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON without some keys still decodes, keeping zeros, empty strings
 * or the default colour.
 */
@Serializable
data class SecretariatSectionDto(
    val id: Int = 0,
    val libelle: String = "",
    val code: String = "",
    val couleur: String = "#1d4ed8",
    @SerialName("type_section") val typeSection: String = "",
    val eleves: Int = 0,
    val classes: Int = 0,
    val enseignants: Int = 0,
    @SerialName("nouvelles_inscriptions") val nouvellesInscriptions: Int = 0
)
