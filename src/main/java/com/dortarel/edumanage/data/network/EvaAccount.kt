/*
 * Holds one account record decoded by kotlinx.serialization from snake_case JSON keys; every field
 * has a default, so absent keys decode to those values.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvaAccount(
    val id: Int = 0,
    val team: Int = 0,
    @SerialName("team_name") val teamName: String = "",
    val name: String = "",
    val username: String = "",
    val active: Boolean = true,
    @SerialName("must_change") val mustChange: Boolean = false,
    val level: String = "evaluator",
    val approved: Int = 0,
    @SerialName("mission_valid") val missionValid: Boolean = false,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("live_sessions") val liveSessions: Int = 0,
) {
    /**
     * True only for the exact string "supervisor"; the default "evaluator", other casing or any
     * other level gives false.
     */
    val supervisor: Boolean get() = level == "supervisor"
}
