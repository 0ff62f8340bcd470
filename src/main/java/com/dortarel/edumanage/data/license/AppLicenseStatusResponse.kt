/*
 * Holds one JSON status reply decoded by kotlinx.serialization into a flat, immutable data class.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as false, empty text, 0.0, "USD" or null;
 * SerialName maps the snake_case keys.
 */
@Serializable
data class AppLicenseStatusResponse(
    val success: Boolean = false,
    val ok: Boolean = false,
    val status: String = "",
    val type: String = "",
    @SerialName("expires_at")
    val expiresAt: String? = null,
    @SerialName("amount_due")
    val amountDue: Double = 0.0,
    val currency: String = "USD",
    val message: String? = null,
    val usage: UsageStats? = null,
    @SerialName("payment_url")
    val paymentUrl: String? = null,
    @SerialName("mobile_payment_url")
    val mobilePaymentUrl: String? = null,
)
