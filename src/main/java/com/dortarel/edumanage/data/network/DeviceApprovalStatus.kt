/*
 * Holds a serializable approval status; every field has a default, so JSON that omits keys still
 * decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key seconds_left maps to secondsLeft.
 */
@Serializable
data class DeviceApprovalStatus(
    val status: String = "pending",
    @SerialName("seconds_left") val secondsLeft: Int = 0,
    val token: String = "",
    val refresh: String = "",
    val user: AuthUser = AuthUser(),
)
