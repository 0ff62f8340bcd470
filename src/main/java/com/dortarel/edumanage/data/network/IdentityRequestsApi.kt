/*
 * Wraps the identity-correction endpoints as suspend extensions on EduApiClient, each sending a
 * JSON body or query through modulePost or moduleGet. Successful payloads are decoded with the
 * shared lenient idJson, while failures stay inside the returned Result. Portal and identity
 * requests post to different paths but carry the same action, field, value and motif shape.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Unknown server keys are skipped, and coerceInputValues lets a null for a non-null property with
 * a default fall back to that default.
 */
private val idJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

/** Envoie une demande de correction d'un champ d'identité. */
suspend fun EduApiClient.portalCorrectionRequest(field: String, value: String, motif: String): Result<PortalProfileResponse> =
    modulePost("/portal/profil.php", buildJsonObject {
        put("action", JsonPrimitive("correction"))
        put("field", JsonPrimitive(field)); put("value", JsonPrimitive(value)); put("motif", JsonPrimitive(motif))
    }).map { idJson.decodeFromJsonElement<PortalProfileResponse>(it) }

/** Liste les demandes de changement d'identité filtrées par [status]. */
suspend fun EduApiClient.identityRequests(status: String = "pending"): Result<IdentityRequestsResponse> =
    moduleGet("/identity/requests.php", mapOf("statut" to status))
        .map { idJson.decodeFromJsonElement<IdentityRequestsResponse>(it) }

/** Approuve ou rejette une liste de demandes. */
suspend fun EduApiClient.identityDecide(ids: List<Int>, approve: Boolean, note: String): Result<IdentityDecisionResponse> =
    modulePost("/identity/requests.php", buildJsonObject {
        // Ids are sent as a JSON number array, so one call can decide several requests.
        put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
        // The boolean becomes the string the endpoint expects.
        put("decision", JsonPrimitive(if (approve) "approve" else "reject"))
        put("note", JsonPrimitive(note))
    }).map { idJson.decodeFromJsonElement<IdentityDecisionResponse>(it) }

/** Envoie une demande de correction d'un champ du profil enseignant. */
suspend fun EduApiClient.teacherCorrectionRequest(field: String, value: String, motif: String): Result<Unit> =
    modulePost("/profile/me.php", buildJsonObject {
        put("action", JsonPrimitive("correction"))
        put("field", JsonPrimitive(field)); put("value", JsonPrimitive(value)); put("motif", JsonPrimitive(motif))
    }).map { Unit }
