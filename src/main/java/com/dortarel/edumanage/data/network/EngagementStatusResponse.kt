/*
 * Serializable engagement status payload; every property has a default, so JSON missing any key
 * still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EngagementStatusResponse(
    val success: Boolean = false,
    val matricule: String = "",
    val annee: String = "",
    val engagement: EngagementSignatureDto? = null,
    val statistiques: EngagementStatsDto? = null,
    val message: String? = null,
)
