/*
 * Models a serializable link record with its team, device limit and count, expiry and attached
 * devices.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode to zero, empty or false, except
 * maxDevices, which becomes 1.
 */
@Serializable
data class EvaLink(
    val id: Int = 0,
    val account: Int = 0,
    val name: String = "",
    @SerialName("team_name") val teamName: String = "",
    @SerialName("max_devices") val maxDevices: Int = 1,
    @SerialName("device_count") val deviceCount: Int = 0,
    @SerialName("expires_at") val expiresAt: String = "",
    val usable: Boolean = false,
    val recoverable: Boolean = false,
    val devices: List<EvaDevice> = emptyList(),
)
