/*
 * Wraps the subscription endpoint in two suspend extensions on EduApiClient: one reads the current
 * state, the other posts an action. Both decode responses with the shared lax Json, so absent or
 * invalid fields fall back to the model defaults.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// ── GET /system/subscription.php ──────────────────────────────────────────────

// Lax JSON: unknown fields ignored, invalid values coerced to defaults.
private val subJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false; isLenient = true }

/**
 * A failed GET passes through unchanged, because map only decodes a successful result.
 */
suspend fun EduApiClient.subscriptionState(): Result<SubscriptionState> =
    moduleGet("/system/subscription.php").map { subJson.decodeFromJsonElement(SubscriptionState.serializer(), it) }

// ── POST /system/subscription.php ─────────────────────────────────────────────

suspend fun EduApiClient.subscriptionAction(
    action: String,
    change: String = "",
    reason: String = "",
): Result<SubActionResult> {
    val json = buildJsonObject {
        put("action", JsonPrimitive(action))
        // Blank change or reason values are left out of the body rather than sent as empty
        // strings.
        if (change.isNotBlank()) put("change", JsonPrimitive(change))
        if (reason.isNotBlank()) put("reason", JsonPrimitive(reason))
    }
    return modulePost("/system/subscription.php", json).map { subJson.decodeFromJsonElement(SubActionResult.serializer(), it) }
}
