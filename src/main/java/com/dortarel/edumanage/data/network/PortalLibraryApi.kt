/*
 * Extension functions on EduApiClient that call the school portal's library, discipline, messages
 * and profile endpoints. Reads go through moduleGet with a query map, and actions go through
 * modulePost with a JSON body. Each reply is decoded into a typed model with the lenient
 * portalJson, and any failure passes through inside the Result. The staff flag switches library
 * and message calls to the staff endpoints.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * Lenient decoding: unknown keys are ignored, and unusable values such as null for a non-nullable
 * field fall back to the property default.
 */
private val portalJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

// ---- Library (élève: staff=false -> /portal/library.php ; personnel: staff=true -> /staff/library.php)

private fun libPath(staff: Boolean) = if (staff) "/staff/library.php" else "/portal/library.php"

/**
 * A blank matricule yields an empty map, so no matricule key is sent. Maps joined with + let later
 * keys win.
 */
private fun mat(m: String): Map<String, String> =
    if (m.isNotBlank()) mapOf("matricule" to m) else emptyMap()

suspend fun EduApiClient.portalLibrary(matricule: String = "", staff: Boolean = false): Result<PortalLibrary> =
    moduleGet(libPath(staff), mat(matricule)).map { portalJson.decodeFromJsonElement(it) }

/**
 * Every key is always sent, even when empty. For example, page 2 without the availability filter
 * sends q="", page="2" and dispo="".
 */
suspend fun EduApiClient.portalLibraryCatalogue(
    matricule: String = "",
    query: String = "",
    page: Int = 1,
    onlyAvailable: Boolean = false,
    staff: Boolean = false
): Result<LibCatalogue> =
    moduleGet(
        libPath(staff), mat(matricule) + mapOf(
            "catalogue" to "1",
            "q" to query,
            "page" to page.toString(),
            "dispo" to if (onlyAvailable) "dispo" else ""
        )
    ).map { portalJson.decodeFromJsonElement(it) }

/**
 * The POST body holds only the action, so the matricule travels in the path as a query string. For
 * example, "A 1" becomes "?matricule=A%201".
 */
suspend fun EduApiClient.portalLibraryReserve(
    noticeId: Int,
    matricule: String = "",
    staff: Boolean = false
): Result<LibActionResult> =
    modulePost(
        libPath(staff) + if (matricule.isBlank()) "" else "?matricule=${encodeQuery(matricule)}",
        buildJsonObject {
            put("action", "reserve")
            put("notice_id", noticeId)
        }
    ).map { portalJson.decodeFromJsonElement(it) }

suspend fun EduApiClient.portalLibraryCancel(
    resaId: Int,
    matricule: String = "",
    staff: Boolean = false
): Result<LibActionResult> =
    modulePost(
        libPath(staff) + if (matricule.isBlank()) "" else "?matricule=${encodeQuery(matricule)}",
        buildJsonObject {
            // A cancel identifies the reservation by resa_id, not by the notice id used for a
            // reserve.
            put("action", "cancel")
            put("resa_id", resaId)
        }
    ).map { portalJson.decodeFromJsonElement(it) }

// ---- Discipline

suspend fun EduApiClient.portalDiscipline(matricule: String = ""): Result<PortalDiscipline> =
    moduleGet("/portal/discipline.php", mat(matricule)).map { portalJson.decodeFromJsonElement(it) }

// ---- Messages (actions) & Profile save

/** Percent-encodes the UTF-8 bytes of [v], keeping ASCII letters, digits and "-_.~". */
fun encodeQuery(v: String): String {
    val sb = StringBuilder()
    for (b in v.encodeToByteArray()) {
        // Masking with 0xff turns negative bytes into 0..255, so they print as two hex digits.
        val ch = b.toInt() and 0xff
        val c = ch.toChar()
        // && binds tighter than ||. The code < 0x80 check makes UTF-8 bytes like 0xC3 (letter 'Ã'
        // as a char) get escaped, so "é" becomes "%C3%A9".
        if (c.isLetterOrDigit() && c.code < 0x80 || c in "-_.~") sb.append(c)
        else sb.append('%').append(ch.toString(16).uppercase().padStart(2, '0'))
    }
    return sb.toString()
}

/**
 * Posts `action` for the message `messageId`; `text` is sent only when not blank.
 * `staff` selects the staff messages endpoint.
 */
suspend fun EduApiClient.portalMessageAction(
    action: String,
    messageId: Int,
    text: String = "",
    staff: Boolean = false
): Result<Unit> =
    modulePost(
        if (staff) "/staff/messages.php" else "/portal/messages.php",
        buildJsonObject {
            put("action", action)
            put("message_id", messageId)
            // The response body is discarded afterwards; callers only learn success or failure.
            if (text.isNotBlank()) put("message", text)
        }
    ).map { }

/**
 * Save the editable profile. `extra` carries additional fields, `numeroId` is
 * sent only when not null.
 */
suspend fun EduApiClient.portalProfileSave(
    datenaiss: String,
    lieunaiss: String,
    telephone: String,
    adresse: String,
    nomPere: String,
    nomMere: String,
    extra: Map<String, String> = emptyMap(),
    numeroId: String? = null
): Result<PortalProfileResponse> =
    modulePost(
        "/portal/profil.php",
        buildJsonObject {
            put("datenaiss", datenaiss)
            put("lieunaiss", lieunaiss)
            put("telephone", telephone)
            put("adresseComplete", adresse)
            put("nomPere", nomPere)
            put("nomMere", nomMere)
            // Extra fields are put after the fixed ones, so a key such as "telephone" in extra
            // replaces the earlier value.
            extra.forEach { (k, v) -> put(k, v) }
            if (numeroId != null) put("numero_id", numeroId)
        }
    ).map { portalJson.decodeFromJsonElement(it) }

suspend fun EduApiClient.portalProfile(): Result<PortalProfileResponse> =
    moduleGet("/portal/profil.php").map { portalJson.decodeFromJsonElement(it) }
