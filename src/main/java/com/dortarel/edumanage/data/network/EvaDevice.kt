/*
 * Serializable device record whose absent fields take defaults, so a device without them decodes
 * as active.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvaDevice(
    val id: Int = 0,
    val label: String = "",
    val active: Boolean = true,
    @SerialName("last_used_at") val lastUsedAt: String? = null
)
