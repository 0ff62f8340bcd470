/*
 * Holds integer totals and USD amounts decoded from JSON by kotlinx.serialization, with snake_case
 * keys mapped to camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComplexeTotauxDto(
    val ecoles: Int = 0,
    @SerialName("ecoles_actives") val ecolesActives: Int = 0,
    val sections: Int = 0,
    val classes: Int = 0,
    val eleves: Int = 0,
    val enseignants: Int = 0,
    @SerialName("solde_usd") val soldeUsd: Double = 0.0,
    @SerialName("encaissements_usd") val encaissementsUsd: Double = 0.0,
    @SerialName("decaissements_usd") val decaissementsUsd: Double = 0.0,
    val masculin: Int = 0,
    val feminin: Int = 0,
)
