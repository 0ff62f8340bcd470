package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Élève finaliste (classe d'examen) pour les inscriptions
 */
@Serializable
data class SecFinaliste(
    val matricule: String = "",
    val nom: String = "",
    val sexe: String = "",
    val salle: String = "",
    val inscrit: Boolean = false
)
