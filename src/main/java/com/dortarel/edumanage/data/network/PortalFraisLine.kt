/*
 * Holds one line decoded from JSON by kotlinx.serialization; it has no logic, so how the amounts
 * relate is left to its users.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so an absent key gives an empty string, 0.0 or false rather than a
 * decoding error.
 */
@Serializable
data class PortalFraisLine(
    @SerialName("nom_frais") val nomFrais   : String  = "",
    @SerialName("montant_base") val montantBase : Double  = 0.0,
    val montant       : Double  = 0.0,
    @SerialName("montant_paye") val montantPaye : Double  = 0.0,
    @SerialName("montant_du") val montantDu   : Double  = 0.0,
    @SerialName("trop_percu") val tropPercu   : Double  = 0.0,
    val pourcentage   : Double  = 0.0,
    val annee         : String  = "",
    val classe        : String  = "",
    @SerialName("est_arriere") val estArriere   : Boolean = false,
    @SerialName("gele_abandon") val geleAbandon  : Boolean = false,
    val reduction     : Double  = 0.0
)
