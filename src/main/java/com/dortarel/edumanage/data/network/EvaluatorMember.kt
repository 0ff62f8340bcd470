/*
 * Carries one evaluator's account and review counts between JSON and Kotlin through
 * kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, and snake_case
 * keys map to properties through SerialName.
 */
@Serializable
data class EvaluatorMember(
    val id: Int = 0,
    val name: String = "",
    val username: String = "",
    val active: Boolean = true,
    val level: String = "evaluator",
    val session: Int? = null,
    val state: String? = null,
    @SerialName("connected_at") val connectedAt: String? = null,
    val entries: Int = 0,
    val corrections: Int = 0,
    @SerialName("last_activity") val lastActivity: String? = null,
    @SerialName("open_reviews") val openReviews: Int = 0,
    @SerialName("submitted_reviews") val submittedReviews: Int = 0
)
