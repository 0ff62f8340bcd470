/*
 * Holds computed gradebook results: stats decode immediately, while per-student rows stay raw JSON
 * until byStudent is read.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class GbComputed(
    private val rows: JsonElement? = null,
    val stats: GbStats = GbStats(),
) {
    /**
     * Decodes again on every read; absent or non-object rows give an empty map.
     */
    val byStudent: Map<String, GbRow>
        get() = (rows as? JsonObject)?.mapValues { (_, v) -> gbJson.decodeFromJsonElement(GbRow.serializer(), v) } ?: emptyMap()
}
