/*
 * Describes a serializable request for a device action on a license, carrying the action, license
 * key and device fingerprint.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the first three fields are required; the others default to empty strings or 0, and
 * SerialName maps them to snake_case keys.
 */
@Serializable
data class DeviceActionRequest(
    val action: String,
    @SerialName("license_key") val licenseKey: String,
    val fingerprint: String,
    val platform: String = "",
    @SerialName("app_version") val appVersion: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_role") val userRole: String = "",
    @SerialName("user_name") val userName: String = "",
    @SerialName("device_label") val deviceLabel: String = "",
    @SerialName("device_id") val deviceId: Int = 0,
)
