/*
 * Holds one structure's detail record as decoded by kotlinx.serialization, with the snake_case
 * JSON keys mapped to camelCase properties through SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes; for example, a
 * response without couleur yields "#1d4ed8", and one without modules_actifs yields an empty list.
 */
@Serializable
data class ComplexeStructureDetailDto(
    val id: Int = 0,
    val code: String = "",
    val nom: String = "",
    val sigle: String = "",
    val couleur: String = "#1d4ed8",
    val actif: Boolean = true,
    val adresse: String = "",
    val telephone: String = "",
    val email: String = "",
    @SerialName("chef_nom") val chefNom: String = "",
    @SerialName("chef_titre") val chefTitre: String = "",
    val sections: Int = 0,
    val classes: Int = 0,
    val eleves: Int = 0,
    @SerialName("solde_usd") val soldeUsd: Double = 0.0,
    val health: Int = 0,
    @SerialName("health_label") val healthLabel: String = "",
    @SerialName("health_color") val healthColor: String = "#16a34a",
    @SerialName("modules_actifs") val modulesActifs: List<String> = emptyList(),
)
