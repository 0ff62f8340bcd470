/*
 * Holds one structure's counts, USD inflows, outflows and balance, health score with label and
 * colour, and active module names as decoded from JSON, with snake_case keys mapped through
 * SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes. With default
 * settings, those defaults are also left out on encoding. The balance is stored as received, not
 * computed from the inflows and outflows.
 */
@Serializable
data class ComplexeStructureDto(
    val id: Int = 0,
    val code: String = "",
    val nom: String = "",
    val sigle: String = "",
    val couleur: String = "#1d4ed8",
    val actif: Boolean = true,
    @SerialName("chef_nom") val chefNom: String = "",
    @SerialName("chef_titre") val chefTitre: String = "",
    val sections: Int = 0,
    val classes: Int = 0,
    val eleves: Int = 0,
    @SerialName("encaissements_usd") val encaissementsUsd: Double = 0.0,
    @SerialName("decaissements_usd") val decaissementsUsd: Double = 0.0,
    @SerialName("solde_usd") val soldeUsd: Double = 0.0,
    val health: Int = 0,
    @SerialName("health_label") val healthLabel: String = "",
    @SerialName("health_color") val healthColor: String = "#16a34a",
    @SerialName("modules_actifs") val modulesActifs: List<String> = emptyList(),
)
