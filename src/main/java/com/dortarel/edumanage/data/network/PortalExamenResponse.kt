/*
 * Kotlinx serialization model for a portal exam reply that maps snake_case JSON keys to
 * properties; every field has a default, so absent keys decode to those defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key reads as a student being present (hasStudent defaults true) but the module not yet
 * ready (moduleReady defaults false).
 */
@Serializable
data class PortalExamenResponse(
    @SerialName("has_student") val hasStudent: Boolean = true,
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val children: List<PortalChild> = emptyList(),
    @SerialName("module_ready") val moduleReady: Boolean = false,
    val macarons: List<PortalMacaron> = emptyList()
)
