package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Décision de discipline — DTO. */
@Serializable
data class DisciplineDecisionDto(
    val id: Int = 0,
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    val classe: String = "",
    @SerialName("nb_fautes") val nbFautes: Int = 0,
    @SerialName("nb_absences_nj") val nbAbsencesNj: Int = 0,
    @SerialName("nb_retards") val nbRetards: Int = 0,
    @SerialName("nb_incidents") val nbIncidents: Int = 0,
    @SerialName("score_conduite") val scoreConduite: Float = 0f,
    @SerialName("mention_disciplinaire") val mentionDisciplinaire: String = "",
    val decision: String = "",
    val observations: String = "",
)
