/*
 * Decoded results-access answer; a missing allowed key decodes as denied.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ResultsAccessDto(
    val allowed: Boolean = false,
    val reason: String? = null,
    val message: String? = null
)
