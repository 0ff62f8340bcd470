/*
 * User and device counts read from snake_case JSON keys via SerialName; any count absent from the
 * input decodes as zero.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsageStats(
    @SerialName("users_total") val usersTotal: Int = 0,
    @SerialName("users_active_30d") val usersActive30d: Int = 0,
    @SerialName("devices_approved") val devicesApproved: Int = 0,
    @SerialName("devices_pending") val devicesPending: Int = 0
)
