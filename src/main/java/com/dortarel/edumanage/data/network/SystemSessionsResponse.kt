package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Session timeouts, in seconds and as display labels.
 */
@Serializable
data class SystemSessionsResponse(
    val success: Boolean = false,
    @SerialName("session_timeout_seconds")
    val sessionTimeoutSeconds: Int = 0,
    @SerialName("eval_session_timeout_seconds")
    val evalSessionTimeoutSeconds: Int = 0,
    @SerialName("session_timeout_label")
    val sessionTimeoutLabel: String = "",
    @SerialName("eval_session_timeout_label")
    val evalSessionTimeoutLabel: String = ""
)
