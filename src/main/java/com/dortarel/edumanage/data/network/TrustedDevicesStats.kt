/*
 * Holds four integer counters, each defaulting to zero, serializable with kotlinx.serialization.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDevicesStats(
    val devices: Int = 0,
    val devicesActive: Int = 0,
    val requests: Int = 0,
    val sessions: Int = 0,
)
