/*
 * Describes a dashboard response decoded with kotlinx.serialization, where the SerialName
 * annotations map snake_case JSON keys onto these properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, an empty list or a
 * default PortalStats instead of failing.
 */
@Serializable
data class PortalDashboardResponse(
    val matricule: String = "",
    @SerialName("nom_complet") val nomComplet: String = "",
    val classe: String = "",
    val annee: String = "",
    val role: String = "",
    val children: List<PortalChild> = emptyList(),
    val stats: PortalStats = PortalStats(),
    @SerialName("dernieres_notes") val dernieresNotes: List<PortalNote> = emptyList(),
    val annonces: List<PortalAnnonce> = emptyList(),
    @SerialName("annonces_error") val annoncesError: String = "",
)
