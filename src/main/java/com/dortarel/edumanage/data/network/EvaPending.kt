/*
 * Holds one pending entry decoded from JSON, mapping snake_case keys such as team_name to
 * properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let entries with missing keys still decode.
 */
@Serializable
data class EvaPending(
    val session: Int = 0,
    val name: String = "",
    val username: String = "",
    val level: String = "evaluator",
    @SerialName("team_name") val teamName: String = "",
    val ip: String = "",
    val device: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
