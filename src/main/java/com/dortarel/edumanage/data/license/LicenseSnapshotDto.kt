/*
 * Models a license snapshot decoded from JSON with kotlinx.serialization.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as active, nothing due, in USD.
 */
@Serializable
data class LicenseSnapshotDto(
    val ok: Boolean = true,
    val status: String = "active",
    val type: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("amount_due") val amountDue: Double = 0.0,
    val currency: String = "USD",
    val message: String? = null,
)
