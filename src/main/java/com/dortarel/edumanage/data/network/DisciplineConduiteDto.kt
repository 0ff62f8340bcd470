/*
 * Holds one student's conduct record decoded by kotlinx.serialization, mapping snake_case JSON
 * keys onto Kotlin properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object lacking any of these keys still decodes, and each
 * missing value takes its default.
 */
@Serializable
data class DisciplineConduiteDto(
    val id: Int = 0,
    val matricule: String = "",
    @SerialName("nom_eleve")            val nomEleve: String = "",
    @SerialName("code_conduite")        val codeConduite: String = "",
    @SerialName("score_conduite")       val scoreConduite: Float = 0f,
    @SerialName("nb_absences_nj")       val nbAbsencesNj: Int = 0,
    @SerialName("nb_retards")           val nbRetards: Int = 0,
    @SerialName("nb_incidents")         val nbIncidents: Int = 0,
    val observation: String = "",
)
