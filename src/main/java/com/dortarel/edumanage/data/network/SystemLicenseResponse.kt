/*
 * Models a system license reply decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false or empty strings.
 */
@Serializable
data class SystemLicenseResponse(
    val success: Boolean = false,
    @SerialName("has_license") val hasLicense: Boolean = false,
    @SerialName("license_key_masked") val licenseKeyMasked: String = "",
    @SerialName("server_url") val serverUrl: String = "",
    val status: String = "",
    val type: String = "",
    @SerialName("expires_at") val expiresAt: String = ""
)
