/*
 * Deserializes a generate-code response; any missing key leaves `success` false and `code` and
 * `expiresAt` empty strings instead of failing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PortalGenerateCodeResponse(
    val success: Boolean = false,
    val code: String = "",
    @SerialName("expires_at") val expiresAt: String = ""
)
