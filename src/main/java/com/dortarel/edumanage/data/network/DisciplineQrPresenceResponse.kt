/*
 * Serializable presence reply; absent JSON keys decode as false and empty message and statut
 * strings.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DisciplineQrPresenceResponse(
    val success: Boolean = false,
    val message: String = "",
    val statut: String = "",
)
