/*
 * Holds one discipline convocation record as received over the network, decoded by
 * kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload still decode without error, and
 * SerialName maps the snake_case keys onto the camelCase properties.
 */
@Serializable
data class DisciplineConvocationDto(
    val id: Int = 0,
    val reference: String = "",
    val matricule: String = "",
    @SerialName("nom_eleve") val nomEleve: String = "",
    val classe: String = "",
    val motif: String = "",
    val destinataire: String = "",
    val canal: String = "",
    @SerialName("date_convocation") val dateConvocation: String = "",
    @SerialName("date_rdv") val dateRdv: String = "",
    val statut: String = "",
    val contenu: String = ""
)
