/*
 * Defines a kotlinx-serialization data class for an overview payload, mapping snake_case JSON keys
 * to camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a field is missing, leaving zero, empty
 * strings or empty lists.
 */
@Serializable
data class EvaOverview(
    val counts: EvaCounts = EvaCounts(),
    @SerialName("latest_event") val latestEvent: Int = 0,
    @SerialName("public_link") val publicLink: String = "",
    val years: List<String> = emptyList(),
    val periods: List<EvaPeriod> = emptyList(),
    @SerialName("active_year") val activeYear: String = "",
    @SerialName("active_period") val activePeriod: String = "",
)
