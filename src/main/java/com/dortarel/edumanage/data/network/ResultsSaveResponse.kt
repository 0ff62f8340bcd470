/*
 * Decodes a server reply to a results save; any missing field stays false or empty.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ResultsSaveResponse(
    val success: Boolean = false,
    val message: String = "",
    val error: String = ""
)
