/*
 * Holds a decoded search reply; every field has a default, so JSON missing any key still decodes.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemSearchResponse(
    val success: Boolean = false,
    val query: String = "",
    val type: String = "all",
    val results: List<SystemSearchResultDto> = emptyList()
)
