/*
 * Models one evaluator review read through kotlinx.serialization, where every field has a default
 * so JSON that leaves out keys still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys created_at and submitted_at map to camelCase properties, and a missing state
 * decodes as "open".
 */
@Serializable
data class EvaluatorReview(
    val id: Int = 0,
    val room: String = "",
    val instruction: String = "",
    val state: String = "open",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("submitted_at") val submittedAt: String? = null,
    val assignee: String = "",
    val student: String? = null,
    val course: String? = null,
)
