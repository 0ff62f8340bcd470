/*
 * Holds one student's repechage data decoded with kotlinx.serialization, mapping snake_case JSON
 * keys through SerialName and nesting the list of failed courses.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object lacking a key still decodes, yielding 0, 0.0, an
 * empty string or an empty list.
 */
@Serializable
data class AcademicsRepechageStudent(
    val idinscription: Int = 0,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val pourc: Double = 0.0,
    @SerialName("pourc_potentiel") val pourcPotentiel: Double = 0.0,
    @SerialName("nb_echecs") val nbEchecs: Int = 0,
    @SerialName("cours_en_echec") val coursEnEchec: List<AcademicsRepechageCourse> = emptyList()
)
