package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stato di blocco dell'accesso, serializzabile in JSON.
 * Ogni campo ha un valore di default (level == 3 se assente).
 */
@Serializable
data class AccessBlock(
    val level: Int = 3,
    val status: String = "",
    val message: String = "",
    @SerialName("has_license") val hasLicense: Boolean = true,
    @SerialName("expires_at") val expiresAt: String? = null,
    val offer: String = "",
    @SerialName("last_check") val lastCheck: String? = null,
    @SerialName("mobile_blocked") val mobileBlocked: Boolean = false,
    @SerialName("mobile_expires_at") val mobileExpiresAt: String? = null,
    @SerialName("payment_url") val paymentUrl: String? = null,
)
