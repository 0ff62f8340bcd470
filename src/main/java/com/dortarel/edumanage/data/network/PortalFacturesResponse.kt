/*
 * Holds a decoded portal JSON reply with a student's matricule, full name, children, factures and
 * recus.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a missing key decodes as true, an empty string or an empty list
 * rather than failing.
 */
@Serializable
data class PortalFacturesResponse(
    @SerialName("has_student") val hasStudent: Boolean = true,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val children: List<PortalChild> = emptyList(),
    val factures: List<PortalFacture> = emptyList(),
    val recus: List<PortalRecu> = emptyList()
)
