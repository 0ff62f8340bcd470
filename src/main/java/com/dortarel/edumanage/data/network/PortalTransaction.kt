/*
 * Holds one transaction record decoded from JSON, with the snake_case keys mapped to Kotlin
 * properties through SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode as empty text or 0.0 instead of failing.
 */
@Serializable
data class PortalTransaction(
    val date: String = "",
    @SerialName("nom_frais") val nomFrais: String = "",
    val annee: String = "",
    @SerialName("montant_dev") val montantDev: Double = 0.0,
    @SerialName("montant_fc") val montantFc: Double = 0.0,
    val methode: String = "",
    val reference: String = "",
)
