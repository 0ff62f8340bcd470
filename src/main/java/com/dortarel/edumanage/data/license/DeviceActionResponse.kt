/*
 * Carries a device action result decoded with kotlinx.serialization; absent fields decode as
 * unsuccessful, pending and null.
 */
package com.dortarel.edumanage.data.license

import kotlinx.serialization.Serializable

@Serializable
data class DeviceActionResponse(
    val success: Boolean = false,
    val status: String = "pending",
    val usage: UsageStats? = null,
    val error: String? = null,
    val message: String? = null,
)
