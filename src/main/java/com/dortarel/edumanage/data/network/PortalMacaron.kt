/*
 * Holds one macaron record from a serialized portal payload, and `@SerialName` maps the snake_case
 * keys onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty string, so a payload missing any key still decodes, and
 * callers must treat empty as absent.
 */
@Serializable
data class PortalMacaron(
    val type: String = "",
    val annee: String = "",
    val periode: String = "",
    @SerialName("date_emission") val dateEmission: String = "",
    @SerialName("date_debut")    val dateDebut: String = "",
    @SerialName("date_fin")      val dateFin: String = "",
    val statut: String = "",
    val etat: String = "",
    @SerialName("code_masque")   val codeMasque: String = "",
    @SerialName("examen_nom")    val examenNom: String = "",
    val mention: String = "",
    val numero: String = "",
)
