/*
 * Serializable reply holding a URL and its lifetime; absent fields default to false, empty or
 * zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebTicketResponse(
    val success: Boolean = false,
    val url: String = "",
    @SerialName("expires_in") val expiresIn: Int = 0,
)
