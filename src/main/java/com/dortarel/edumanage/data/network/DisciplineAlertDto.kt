/*
 * Carries one discipline alert decoded by kotlinx.serialization, reading JSON keys nom_eleve and
 * nb_fautes into camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class DisciplineAlertDto(
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    val classe: String = "",
    val score: Float = 0f,
    val mention: String = "",
    @SerialName("nb_fautes") val nbFautes: Int = 0
)
