/*
 * Serializable JSON model: code_salle and nom_salle keys map to camelCase properties, and every
 * field has a default, so absent keys still decode.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComplexeSalleDto(
    @SerialName("code_salle") val codeSalle: String = "",
    @SerialName("nom_salle") val nomSalle: String = "",
    val niveau: String = "",
    val eleves: Int = 0
)
