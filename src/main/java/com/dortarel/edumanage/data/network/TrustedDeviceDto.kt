/*
 * Models one trusted device, tied to a user by id and name, as a kotlinx-serializable record.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding still works when fields are missing; active starts as
 * true.
 */
@Serializable
data class TrustedDeviceDto(
    val id: Int = 0,
    val userId: Int = 0,
    val username: String = "",
    val fullName: String = "",
    val role: String = "",
    val label: String = "",
    val userAgent: String = "",
    val ip: String = "",
    val lastSeen: String = "",
    val active: Boolean = true,
)
