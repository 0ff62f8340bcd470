/*
 * Holds aggregate engagement counts decoded from JSON, with snake_case keys mapped through
 * SerialName.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any count missing from the JSON decodes as zero.
 */
@Serializable
data class EngagementStatsDto(
    val total: Int = 0,
    @SerialName("signatures_eleves") val signaturesEleves: Int = 0,
    @SerialName("signatures_parents") val signaturesParents: Int = 0,
    val complets: Int = 0
)
