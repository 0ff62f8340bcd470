/*
 * Holds one eligibility record as decoded from JSON, with fee totals, amount paid, percentage
 * paid, required amount, remaining threshold and unpaid fees, mapping snake_case keys through
 * SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON take these defaults, so an empty object decodes as not conditioned,
 * eligible, statut "libre", with zero amounts.
 */
@Serializable
data class PortalEligibilite(
    val conditionnee: Boolean = false,
    val statut: String = "libre",
    val eligible: Boolean = true,
    val annee: String = "",
    @SerialName("total_frais") val totalFrais: Double = 0.0,
    @SerialName("total_paye") val totalPaye: Double = 0.0,
    @SerialName("pourcentage_paye") val pourcentagePaye: Double = 0.0,
    @SerialName("montant_requis") val montantRequis: Double = 0.0,
    @SerialName("reste_seuil") val resteSeuil: Double = 0.0,
    @SerialName("frais_impayes") val fraisImpayes: List<PortalFraisImpaye> = emptyList(),
    val message: String = ""
)
