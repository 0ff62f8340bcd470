/*
 * Decodes a target whose snake_case JSON keys map to camelCase properties through SerialName;
 * periods and history both hold GbPeriod lists.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GbTarget(
    val key: String = "",
    val room: String = "",
    val course: String = "",
    @SerialName("section_type") val sectionType: String = "",
    @SerialName("base_max") val baseMax: Double = 0.0,
    @SerialName("default_period") val defaultPeriod: String = "",
    val periods: List<GbPeriod> = emptyList(),
    val history: List<GbPeriod> = emptyList(),
)
