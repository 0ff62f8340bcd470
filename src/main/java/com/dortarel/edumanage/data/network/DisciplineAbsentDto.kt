/*
 * Holds one student's matricule, name and absence count, decoded from JSON with snake_case keys.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing a key still decodes, using empty text or
 * zero.
 */
@Serializable
data class DisciplineAbsentDto(
    val matricule: String = "",
    @SerialName("nom_eleve")  val nomEleve: String = "",
    @SerialName("nb_absences") val nbAbsences: Int = 0
)
