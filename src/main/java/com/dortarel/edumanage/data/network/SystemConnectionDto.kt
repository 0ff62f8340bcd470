package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class SystemConnectionDto(
    val username: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("ip_address") val ipAddress: String = "",
    val status: String = "",
)
