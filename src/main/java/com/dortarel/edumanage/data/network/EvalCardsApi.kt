/*
 * Extension functions on EduApiClient that read and save centralised evaluation marks and fetch a
 * student card. Reads pass query parameters to moduleGet, and the save posts a built JSON body
 * through modulePost. Every reply goes through mapCatching, so a decoding error becomes a failed
 * Result.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Résultats de centralisation ───────────────────────────────
private val evalJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

suspend fun EduApiClient.centralisationCourses(classe: String = ""): Result<CzCoursesResponse> {
    // A blank class sends no "classe" parameter at all, rather than an empty value.
    val params = if (classe.isBlank()) emptyMap() else mapOf("classe" to classe)
    return moduleGet("/evaluations/centralisation.php", params).mapCatching { evalJson.decodeFromJsonElement(CzCoursesResponse.serializer(), it) }
}

suspend fun EduApiClient.centralisationFiche(idAttrib: Int): Result<CzFiche> =
    moduleGet("/evaluations/centralisation.php", mapOf("attribution" to idAttrib.toString())).mapCatching { evalJson.decodeFromJsonElement(CzFiche.serializer(), it) }

suspend fun EduApiClient.centralisationSave(idAttrib: Int, notes: List<CzNote>): Result<String> {
    val body = buildJsonObject {
        put("attribution", idAttrib)
        // Each note becomes an object with idinscription, periode and cote; an empty list sends an
        // empty array.
        put("notes", buildJsonArray { notes.forEach { n -> add(buildJsonObject { put("idinscription", n.idinscription); put("periode", n.periode); put("cote", n.cote) }) } })
    }
    // When the reply has no primitive "message", a fixed confirmation text is returned instead.
    return modulePost("/evaluations/centralisation.php", body).mapCatching { (it["message"] as? JsonPrimitive)?.content ?: "Notes enregistrées." }
}

suspend fun EduApiClient.studentCard(matricule: String = "", type: String = "eleve"): Result<StudentCard> {
    // The matricule is sent only when not blank, while type is always sent and defaults to
    // "eleve".
    val params = buildMap { if (matricule.isNotBlank()) put("matricule", matricule); put("type", type) }
    return moduleGet("/cards/card.php", params).mapCatching { evalJson.decodeFromJsonElement(StudentCard.serializer(), it) }
}
