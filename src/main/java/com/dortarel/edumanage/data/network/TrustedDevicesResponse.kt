/*
 * Groups trusted devices, device requests, sessions, configuration and statistics into one
 * serializable payload.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads that omit any key still decode, giving empty lists or default objects.
 */
@Serializable
data class TrustedDevicesResponse(
    val devices: List<TrustedDeviceDto> = emptyList(),
    val requests: List<DeviceRequestDto> = emptyList(),
    val sessions: List<DeviceSessionDto> = emptyList(),
    val config: TrustedDevicesConfig = TrustedDevicesConfig(),
    val stats: TrustedDevicesStats = TrustedDevicesStats()
)
