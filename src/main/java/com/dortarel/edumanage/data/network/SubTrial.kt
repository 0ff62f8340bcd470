package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Trial period of a subscription: days left out of the total. */
@Serializable
data class SubTrial(
    @SerialName("days_left") val daysLeft: Int = 0,
    @SerialName("days_total") val daysTotal: Int = 1,
)
