package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Journal of events with alert and latest counters. */
@Serializable
data class EvaJournal(
    val events: List<EvaEvent> = emptyList(),
    val alerts: Int = 0,
    val latest: Int = 0,
    @SerialName("next_before") val nextBefore: Int? = null,
)
