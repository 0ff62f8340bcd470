/*
 * Serializable score statistics where every field has a default, so keys missing from the input
 * decode as zero or null.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GbStats(
    val evaluated: Int = 0,
    val total: Int = 0,
    val average: Double? = null,
    val median: Double? = null,
    val min: Double? = null,
    val max: Double? = null,
    @SerialName("pass_rate") val passRate: Double? = null
)
