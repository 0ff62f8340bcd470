package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO d'une entrée de log d'audit systeme recue du backend.
 */
@Serializable
data class SystemAuditLogDto(
    val id: Int = 0,
    val username: String = "",
    val action: String = "",
    @SerialName("entity_type") val entityType: String = "",
    val description: String = "",
    val severity: String = "info",
    @SerialName("created_at") val createdAt: String = ""
)
