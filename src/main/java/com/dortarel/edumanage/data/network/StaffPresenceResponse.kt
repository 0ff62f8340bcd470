/*
 * Decoded presence payload; every property has a default, so JSON missing any key still decodes,
 * leaving aujourdhui null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffPresenceResponse(
    val enseignant: String = "",
    val aujourdhui: StaffPresenceLine? = null,
    val stats: StaffPresenceStats = StaffPresenceStats(),
    val historique: List<StaffPresenceLine> = emptyList(),
)
