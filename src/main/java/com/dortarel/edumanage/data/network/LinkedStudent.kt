package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Élève lié (matricule, nom, classe, année, lien). */
@Serializable
data class LinkedStudent(
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    val annee: String = "",
    val relation: String = "",
)
