/*
 * Holds evaluator progress counts decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties; any missing field defaults to zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvaluatorCounts(
    val entered: Int = 0,
    val total: Int = 0,
    @SerialName("open_reviews") val openReviews: Int = 0,
    @SerialName("pending_sessions") val pendingSessions: Int = 0,
)
