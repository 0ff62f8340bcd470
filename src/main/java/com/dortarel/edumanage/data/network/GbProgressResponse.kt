/*
 * Decodable reply; missing fields default to false, empty text and null progress.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable

@Serializable
data class GbProgressResponse(
    val ok: Boolean = false,
    val message: String = "",
    val progress: GbProgress? = null,
)
