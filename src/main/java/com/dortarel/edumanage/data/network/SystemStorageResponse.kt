/*
 * Decodes a storage status reply, mapping the snake_case byte counts to Long properties.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class SystemStorageResponse(
    val success: Boolean = false,
    val provider: String = "",
    val status: String = "",
    @SerialName("used_bytes") val usedBytes: Long = 0L,
    @SerialName("quota_bytes") val quotaBytes: Long = 0L,
    val message: String = ""
)
