/*
 * Decodes an audit-log reply; missing JSON keys become false, zero or an empty list.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemAuditResponse(
    val success: Boolean = false,
    val total: Int = 0,
    val logs: List<SystemAuditLogDto> = emptyList(),
)
