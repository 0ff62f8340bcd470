package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

// ── Device session ────────────────────────────────────────────────────────────

@Serializable
data class DeviceSessionDto(
    val id:       Int    = 0,
    val userId:   Int    = 0,
    val username: String = "",
    val fullName: String = "",
    val role:     String = "",
    val label:    String = "",
    val ip:       String = "",
    val lastPing: String = ""
)
