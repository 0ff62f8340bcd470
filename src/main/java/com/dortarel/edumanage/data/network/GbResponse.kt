/*
 * Holds one decoded network reply; JSON keys absent from a reply take the defaults below, and
 * result stays raw JSON.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GbResponse(
    val ok: Boolean = false,
    val message: String = "",
    val state: GbState? = null,
    val preview: GbPreview? = null,
    val result: JsonElement? = null
)
