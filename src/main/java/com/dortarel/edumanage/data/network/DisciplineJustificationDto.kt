package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class DisciplineJustificationDto(
    val statut: String = "",
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    val classe: String = "",
    @SerialName("date_absence") val dateAbsence: String = "",
    val motif: String = "",
)
