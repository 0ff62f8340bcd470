/*
 * Reads and updates teacher attributions through one staff endpoint, decoding every reply into
 * TeacherAttributions with the lenient parser. A blank room sends no query parameter, and the POST
 * body carries the action, the room and each caller field converted by toJson.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Lenient parser: unknown keys are ignored and invalid or null values for
 *  non-nullable fields fall back to their defaults. */
private val attrJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

/** Fetches the attributions, optionally for a single room. */
suspend fun EduApiClient.teacherAttributions(room: String = ""): Result<TeacherAttributions> =
    moduleGet("/staff/attributions.php", if (room.isNotBlank()) mapOf("room" to room) else emptyMap())
        .map { attrJson.decodeFromJsonElement(TeacherAttributions.serializer(), it) }

/** Posts an action for a room; null fields are left out of the body. */
suspend fun EduApiClient.teacherAttributionAction(
    room: String, action: String, fields: Map<String, Any?>
): Result<TeacherAttributions> {
    val body = buildJsonObject {
        put("action", JsonPrimitive(action))
        put("room", JsonPrimitive(room))
        // Fields go in after action and room, so a field named action or room overwrites them, and
        // values that convert to null are skipped.
        fields.forEach { (k, v) -> toJson(v)?.let { put(k, it) } }
    }
    return modulePost("/staff/attributions.php", body)
        .map { attrJson.decodeFromJsonElement(TeacherAttributions.serializer(), it) }
}

/** Minimal Any? → JsonElement. */
private fun toJson(v: Any?): JsonElement? = when (v) {
    // Nulls are dropped inside lists and maps too, map keys become strings by interpolation, and
    // other types such as String are sent as their toString text.
    null -> null
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.mapNotNull { toJson(it) })
    is Map<*, *> -> JsonObject(v.entries.mapNotNull { (k, e) -> toJson(e)?.let { "$k" to it } }.toMap())
    else -> JsonPrimitive(v.toString())
}
