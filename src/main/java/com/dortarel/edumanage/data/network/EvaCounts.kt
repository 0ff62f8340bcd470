/*
 * Carries integer counters decoded with kotlinx.serialization; any key absent from the input
 * decodes as 0.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two review counters are read from snake_case keys.
 */
@Serializable
data class EvaCounts(
    val missions: Int = 0,
    val teams: Int = 0,
    val pending: Int = 0,
    val alerts: Int = 0,
    val accounts: Int = 0,
    val supervisors: Int = 0,
    @SerialName("reviews_open") val reviewsOpen: Int = 0,
    @SerialName("reviews_submitted") val reviewsSubmitted: Int = 0,
)
