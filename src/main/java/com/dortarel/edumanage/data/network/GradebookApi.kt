/*
 * Extension functions on EduApiClient that call one gradebook endpoint, choosing the operation
 * through an "action" parameter and always sending "v" as 2. Replies are decoded with the lenient
 * gbJson. gbCheck turns a reply whose ok is false into an exception. State reads write the raw
 * state to an optional cache and fall back to it when the request fails.
 */
package com.dortarel.edumanage.data.network

import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Traduit une réponse 'ok' = false en exception au message affichable.
private fun gbCheck(obj: JsonObject): GbResponse {
    val r = gbJson.decodeFromJsonElement(GbResponse.serializer(), obj)
    // A blank server message is replaced by the fixed fallback text.
    if (!r.ok) throw IllegalStateException(r.message.ifBlank { "Opération impossible pour le moment. Réessayez." })
    return r
}

suspend fun EduApiClient.gradebookTargets(): Result<GbTargets> {
    val r = moduleGet("/staff/gradebook.php", mapOf("action" to "targets", "v" to "2"))
    return r.map { gbJson.decodeFromJsonElement(GbTargets.serializer(), it) }
}

suspend fun EduApiClient.gradebookProgress(target: String): Result<GbProgress> {
    val r = moduleGet("/staff/gradebook.php", mapOf("action" to "progress", "target" to target, "v" to "2"))
    return r.mapCatching {
        val resp = gbJson.decodeFromJsonElement(GbProgressResponse.serializer(), it)
        if (!resp.ok) throw IllegalStateException(resp.message.ifBlank { "Évolution indisponible pour le moment." })
        // A reply without a progress object yields an empty GbProgress instead of failing.
        resp.progress ?: GbProgress()
    }
}

suspend fun EduApiClient.gradebookState(
    target: String,
    period: String,
    cache: AppPreferences? = null,
): Result<GbState> {
    // Each target and period pair gets its own entry, for example target "c1" and period "t2" give
    // "gb:c1:t2".
    val cacheKey = "gb:$target:$period"
    val r = moduleGet(
        "/staff/gradebook.php",
        mapOf("action" to "state", "target" to target, "period" to period, "v" to "2"),
    )
    r.onSuccess { obj ->
        val resp = runCatching { gbCheck(obj) }.getOrElse { return Result.failure(it) }
        // A failing cache write is swallowed, so the fresh state is still returned.
        runCatching {
            val raw = obj["state"]
            if (raw != null) cache?.writeCache(cacheKey, raw.toString())
        }
        // This returns from gradebookState itself, so the fallback below runs only when the
        // request failed.
        return Result.success(resp.state ?: GbState())
    }
    // En cas d'échec : on sert le dernier état mis en cache, marqué comme
    // issu du cache.
    val cached = cache?.readCache(cacheKey)
        ?.let { runCatching { gbJson.decodeFromString(GbState.serializer(), it) }.getOrNull() }
    // A cache entry that is missing or cannot be decoded gives a failure carrying the request's
    // own exception.
    return if (cached != null) Result.success(cached.copy(offline = true))
    else Result.failure(r.exceptionOrNull() ?: IllegalStateException("Cahier indisponible."))
}

suspend fun EduApiClient.gradebookAction(
    action: String,
    target: String,
    period: String,
    extra: Map<String, Any?> = emptyMap(),
): Result<GbResponse> {
    val body = kotlinx.serialization.json.buildJsonObject {
        put("action", kotlinx.serialization.json.JsonPrimitive(action))
        put("target", kotlinx.serialization.json.JsonPrimitive(target))
        put("period", kotlinx.serialization.json.JsonPrimitive(period))
        put("v", kotlinx.serialization.json.JsonPrimitive(2))
        // Extras whose value is null are left out of the body.
        extra.forEach { (k, v) -> gbToJson(v)?.let { put(k, it) } }
    }
    return modulePost("/staff/gradebook.php", body).mapCatching { gbCheck(it) }
}

/**
 * Maps and lists are converted recursively and their null entries are dropped, so mapOf("a" to 1,
 * "b" to null) gives {"a":1}. Any other type is sent as its string.
 */
private fun gbToJson(v: Any?): kotlinx.serialization.json.JsonElement? = when (v) {
    null -> null
    is kotlinx.serialization.json.JsonElement -> v
    is Number -> kotlinx.serialization.json.JsonPrimitive(v)
    is Boolean -> kotlinx.serialization.json.JsonPrimitive(v)
    is Map<*, *> -> kotlinx.serialization.json.JsonObject(
        v.entries.mapNotNull { (k, value) -> gbToJson(value)?.let { k.toString() to it } }.toMap()
    )
    is List<*> -> kotlinx.serialization.json.JsonArray(v.mapNotNull { gbToJson(it) })
    else -> kotlinx.serialization.json.JsonPrimitive(v.toString())
}
