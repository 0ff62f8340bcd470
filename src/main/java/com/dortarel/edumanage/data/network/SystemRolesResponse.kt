/*
 * Decodes a roles reply holding a success flag, role entries and a total, each taking its default
 * when absent.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key total_users feeds totalUsers.
 */
@Serializable
data class SystemRolesResponse(
    val success: Boolean = false,
    val roles: List<SystemRoleDto> = emptyList(),
    @SerialName("total_users") val totalUsers: Int = 0
)
