/*
 * Decodes one student's identity and current status from JSON; every field defaults to empty, so
 * absent keys still decode, and two fields read snake_case names.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisciplinePresenceStudentDto(
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val nom: String = "",
    val postnom: String = "",
    val prenom: String = "",
    val sexe: String = "",
    val classe: String = "",
    @SerialName("statut_actuel") val statutActuel: String = ""
)
