/*
 * Holds one review record decoded from JSON by kotlinx.serialization, mapping snake_case timestamp
 * keys onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to that default. For example, an absent
 * state becomes "open" and an absent closed_at becomes null.
 */
@Serializable
data class EvaReview(
    val id: Int = 0,
    val room: String = "",
    val instruction: String = "",
    val state: String = "open",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    val assignee: String = "",
    val year: String = "",
    val period: String = "",
    val student: String? = null,
    val course: String? = null,
)
