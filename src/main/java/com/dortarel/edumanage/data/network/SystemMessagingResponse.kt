/*
 * Messaging status decoded from JSON via kotlinx.serialization; SerialName maps snake_case keys to
 * properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so absent keys decode as false, empty or zero rather than failing.
 */
@Serializable
data class SystemMessagingResponse(
    val success: Boolean = false,
    @SerialName("has_license") val hasLicense: Boolean = false,
    val status: String = "",
    val message: String = "",
    @SerialName("email_sent") val emailSent: Int = 0,
    @SerialName("email_quota") val emailQuota: Int = 0,
    @SerialName("sms_sent") val smsSent: Int = 0,
    @SerialName("sms_quota") val smsQuota: Int = 0,
    @SerialName("mail_logs") val mailLogs: Int = 0,
)
