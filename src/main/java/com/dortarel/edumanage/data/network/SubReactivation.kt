package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Self-service reactivation details. */
@Serializable
data class SubReactivation(
    @SerialName("self_service") val selfService: Boolean = false,
    val month: String = "",
    @SerialName("next_month") val nextMonth: String = "",
)
