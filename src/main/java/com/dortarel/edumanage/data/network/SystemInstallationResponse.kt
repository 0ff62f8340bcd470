/*
 * Decodes an installation result into success and health flags, a list of SystemCheckDto entries
 * and a summary text.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the declared defaults: false, an empty list or an empty
 * summary.
 */
@Serializable
data class SystemInstallationResponse(
    val success: Boolean = false,
    val healthy: Boolean = false,
    val checks: List<SystemCheckDto> = emptyList(),
    val summary: String = "",
)
