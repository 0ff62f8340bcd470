package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// --- gradebook ---

@Serializable
data class GbBook(
    val exists: Boolean = false,
    val enabled: Boolean = false,
    val method: String = "points",
    val rounding: Double = 0.5,
    @SerialName("drop_lowest") val dropLowest: Boolean = false,
    @SerialName("auto_send") val autoSend: Boolean = false,
    @SerialName("last_sent_at") val lastSentAt: String? = null,
)
