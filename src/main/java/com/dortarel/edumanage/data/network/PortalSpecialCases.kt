/*
 * Holds a portal's special-case data, decoded with kotlinx.serialization; any missing key falls
 * back to an empty list, false or 0.0.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PortalSpecialCases(
    val categories: List<PortalCategory> = emptyList(),
    @SerialName("reduction_personnelle") val reductionPersonnelle: Boolean = false,
    val economie: Double = 0.0
)
