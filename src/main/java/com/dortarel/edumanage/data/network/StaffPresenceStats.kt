/*
 * Three presence counters decoded from JSON; each defaults to zero when its key is absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffPresenceStats(
    val presents: Int = 0,
    val absents: Int = 0,
    val retards: Int = 0,
)
