/*
 * Carries two on/off switches: trusted-device verification and the web gate.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys, and a missing key leaves its flag false.
 */
@Serializable
data class TrustedDevicesConfig(
    @SerialName("verification_enabled") val verificationEnabled: Boolean = false,
    @SerialName("web_gate_enabled") val webGateEnabled: Boolean = false,
)
