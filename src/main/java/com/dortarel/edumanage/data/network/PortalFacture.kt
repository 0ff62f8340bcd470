/*
 * Describes one portal record decoded by kotlinx.serialization, and every property has a default,
 * so absent JSON keys fall back to it.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only statutLabel is renamed, reading the key statut_label.
 */
@Serializable
data class PortalFacture(
    val numero: String = "",
    val date: String = "",
    val montant: Double = 0.0,
    val paye: Double = 0.0,
    val reste: Double = 0.0,
    val statut: String = "",
    @SerialName("statut_label") val statutLabel: String = "",
    val motif: String = "",
    val solde: Double = 0.0,
)
