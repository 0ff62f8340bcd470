/*
 * Holds one conversation summary decoded with kotlinx.serialization; missing keys fall back to 0
 * or empty strings.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key with_type maps to withType; other keys match property names.
 */
@Serializable
data class PortalConversationInfo(
    val id: Int = 0,
    val subject: String = "",
    val status: String = "",
    val with: String = "",
    @SerialName("with_type") val withType: String = ""
)
