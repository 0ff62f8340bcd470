/*
 * Maps a JSON object into date, nomFrais (key nom_frais), montant and reference.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the empty-string or 0.0 defaults.
 */
@Serializable
data class PortalRecu(
    val date: String = "",
    @SerialName("nom_frais") val nomFrais: String = "",
    val montant: Double = 0.0,
    val reference: String = "",
)
