/*
 * Holds a license's status, level, message, expiry, type, structure and last check time for
 * kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty text or level 0, and the two SerialName fields read
 * snake_case keys.
 */
@Serializable
data class SubLicense(
    val status    : String = "",
    val level     : Int    = 0,
    val message   : String = "",
    @SerialName("expires_at")
    val expiresAt : String = "",
    val type      : String = "",
    val structure : String = "",
    @SerialName("last_check")
    val lastCheck : String = "",
)
