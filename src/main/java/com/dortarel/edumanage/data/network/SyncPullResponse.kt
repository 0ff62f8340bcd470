/*
 * Serializable sync pull reply keyed by table name: raw JSON rows, flags and cursors per table.
 * Every field has a default, so an absent JSON key decodes as empty, zero or 1.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncPullResponse(
    val tables: Map<String, List<JsonObject>> = emptyMap(),
    val more: Map<String, Boolean> = emptyMap(),
    val nextTimestamp: Long = 0L,
    val nextCursor: Map<String, JsonObject> = emptyMap(),
    val protocolVersion: Int = 1
)
