/*
 * Serializable payload holding team, year and period lists plus the active year and period, read
 * from the snake_case keys active_year and active_period.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty list or string, so a response missing any key still decodes.
 */
@Serializable
data class EvaTeams(
    val teams: List<EvaTeam> = emptyList(),
    val years: List<String> = emptyList(),
    val periods: List<EvaPeriod> = emptyList(),
    @SerialName("active_year")
    val activeYear: String = "",
    @SerialName("active_period")
    val activePeriod: String = "",
)
