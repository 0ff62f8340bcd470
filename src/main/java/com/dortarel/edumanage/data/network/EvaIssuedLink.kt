package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One issued access link with its device limit and expiry.
 */
@Serializable
data class EvaIssuedLink(
    val id: Int = 0,
    val name: String = "",
    val url: String = "",
    @SerialName("max_devices") val maxDevices: Int = 1,
    @SerialName("expires_at") val expiresAt: String = "",
)
