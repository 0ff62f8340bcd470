/*
 * Decoded role entry with its count; missing fields fall back to an empty string and zero.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemRoleDto(
    val role: String = "",
    val count: Int = 0
)
