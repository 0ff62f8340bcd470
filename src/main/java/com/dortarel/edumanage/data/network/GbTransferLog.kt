/*
 * Serializable record of a mode, integer counts and a timestamp read from the created_at key.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class GbTransferLog(
    val mode: String = "",
    val automatic: Int = 0,
    val inserted: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
)
