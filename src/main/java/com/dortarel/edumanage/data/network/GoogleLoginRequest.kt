/*
 * Serializable request with a required code; device and fingerprint fall back to defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    val code: String,
    val device: String = "",
    val fingerprint: String = ""
)
