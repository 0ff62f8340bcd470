/*
 * Serializable request body carrying a QR login token, role and device.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaulted role and device are left out of encoded output unless encodeDefaults is enabled.
 */
@Serializable
data class QrLoginRequest(
    val token: String,
    val role: String = "student",
    val device: String = "",
)
