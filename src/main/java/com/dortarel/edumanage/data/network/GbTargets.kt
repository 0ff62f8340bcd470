/*
 * Serializable response holding a year's GbTarget list, status flags and a message.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional; the any_open key maps to anyOpen.
 */
@Serializable
data class GbTargets(
    val ok: Boolean = false,
    val enabled: Boolean = true,
    val year: String = "",
    val targets: List<GbTarget> = emptyList(),
    val message: String = "",
    val closed: Boolean = false,
    @SerialName("any_open") val anyOpen: Boolean = true,
)
