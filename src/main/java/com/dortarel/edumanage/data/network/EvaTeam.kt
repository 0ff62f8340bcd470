/*
 * Describes one team decoded from a JSON response with kotlinx.serialization, mapping snake_case
 * keys onto camelCase properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response that omits any key still decodes; state falls back
 * to active and both flags to false.
 */
@Serializable
data class EvaTeam(
    val id: Int = 0,
    val name: String = "",
    val year: String = "",
    val period: String = "",

    @SerialName("period_name")
    val periodName: String = "",

    @SerialName("starts_at")
    val startsAt: String = "",

    @SerialName("ends_at")
    val endsAt: String = "",

    val state: String = "active",

    @SerialName("entry_open")
    val entryOpen: Boolean = false,

    @SerialName("require_approval")
    val requireApproval: Boolean = false,

    val members: Int = 0,
    val supervisors: Int = 0,

    // Optional progress counts; null when the response omits them.
    val entered: Int? = null,
    val total: Int? = null
)
