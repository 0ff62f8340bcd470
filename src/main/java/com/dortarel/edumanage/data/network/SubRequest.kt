package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A subscription request: the requested action and when it was requested. */
@Serializable
data class SubRequest(
    val action: String = "",
    @SerialName("requested_at") val requestedAt: String = "",
)
