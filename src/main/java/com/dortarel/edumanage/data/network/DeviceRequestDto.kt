/*
 * Carries one device request record that kotlinx serialization can encode and decode as a single
 * value.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the input still decode, and a missing status
 * reads as pending.
 */
@Serializable
data class DeviceRequestDto(
    val id: Int = 0,
    val userId: Int = 0,
    val username: String = "",
    val fullName: String = "",
    val role: String = "",
    val label: String = "",
    val ip: String = "",
    val pollToken: String = "",
    val status: String = "pending",
    val createdAt: String = ""
)
