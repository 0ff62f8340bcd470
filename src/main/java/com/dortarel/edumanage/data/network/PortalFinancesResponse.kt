/*
 * Holds the decoded portal finances payload: a student's identity and school year, any children,
 * fee totals and payment counts, and the lists of parcours, fees and transactions.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PortalFinancesResponse(
    @SerialName("has_student") val hasStudent: Boolean = true,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    val annee: String = "",
    @SerialName("annee_active") val anneeActive: String = "",
    val children: List<PortalChild> = emptyList(),

    @SerialName("total_facture") val totalFacture: Double = 0.0,
    @SerialName("total_paye") val totalPaye: Double = 0.0,
    @SerialName("total_restant") val totalRestant: Double = 0.0,
    val credit: Double = 0.0,
    @SerialName("dette_anterieure") val detteAnterieure: Double = 0.0,
    val pourcentage: Double = 0.0,
    @SerialName("nb_frais") val nbFrais: Int = 0,
    @SerialName("nb_transactions") val nbTransactions: Int = 0,
    @SerialName("dernier_paiement") val dernierPaiement: String = "",

    val parcours: List<PortalParcours> = emptyList(),
    val frais: List<PortalFraisLine> = emptyList(),
    val transactions: List<PortalTransaction> = emptyList(),
)
