package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A registered app installation. */
@Serializable
data class AppDeviceDto(
    val id: Int = 0,
    val fingerprint: String = "",
    val platform: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("user_role") val userRole: String? = null,
    @SerialName("user_name") val userName: String? = null,
    @SerialName("device_label") val deviceLabel: String? = null,
    val status: String = "pending",
    @SerialName("first_seen") val firstSeen: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null
)
