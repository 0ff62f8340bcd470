/*
 * Queries the staff students endpoint for a filtered roster or one profile, decoding both replies
 * into TsResponse with the lenient parser, and the profile call sends only a matricule.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json

/** Lenient parser: unknown keys are ignored and invalid or null values for
 *  non-nullable fields fall back to their defaults. */
private val tsJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

/** Student roster, optionally filtered by a search query and a room. */
suspend fun EduApiClient.teacherStudents(query: String = "", room: String = ""): Result<TsResponse> {
    val q = buildMap {
        // Blank filters are left out, the query is trimmed while the room is sent as given, and
        // with both blank the request has no parameters.
        if (query.isNotBlank()) put("q", query.trim())
        if (room.isNotBlank()) put("room", room)
    }
    return moduleGet("/staff/students.php", q).map {
        tsJson.decodeFromJsonElement(TsResponse.serializer(), it)
    }
}

/** Individual profile sheet of a student. */
suspend fun EduApiClient.teacherStudentProfile(matricule: String): Result<TsResponse> =
    moduleGet("/staff/students.php", mapOf("matricule" to matricule))
        .map { tsJson.decodeFromJsonElement(TsResponse.serializer(), it) }
