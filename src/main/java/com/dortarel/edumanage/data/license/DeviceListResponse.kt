/*
 * Models a device list reply: success flag, devices, optional usage stats and messages.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when the JSON leaves out a key.
 */
@Serializable
data class DeviceListResponse(
    val success: Boolean = false,
    val devices: List<AppDeviceDto> = emptyList(),
    val usage: UsageStats? = null,
    val error: String? = null,
    val message: String? = null,
)
