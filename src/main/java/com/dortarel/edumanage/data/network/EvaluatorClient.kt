/*
 * Wraps the evaluator endpoints of the configured school API. Each public call builds its URL from
 * the stored apiBase, adds the stored evaluator bearer token, sends the request and decodes the
 * JSON reply, returning everything as a Result. When a response has a non-success status, failure
 * picks a message, clears the local session on a 401 and throws ApiHttpException, and attempt
 * turns that exception into a Result.failure. Cancellation is rethrown rather than captured.
 * logout is the exception to this pattern: it ignores server errors and always clears the local
 * session.
 */
package com.dortarel.edumanage.data.network

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * Correcteurs (enseignants) — API propre à l'instance, sous `<apiBase>/evaluator`,
 * jeton dédié stocké dans [AppPreferences.evaluatorToken].
 *
 * Une session expirée (401) efface la session locale puis provoque une
 * [ApiHttpException].
 */
class EvaluatorClient(
    private val prefs: AppPreferences,
    private val config: ConfigStore,
    private val http: HttpClient = EduApiClient.defaultClient(),
) {
    /**
     * ignoreUnknownKeys lets the server add response fields that the model classes do not declare
     * without breaking decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun url(path: String): String {
        // The configuration is reloaded on every request, so a change of school applies to the
        // next call. If nothing is configured, this throws IllegalStateException, which attempt
        // reports as a failed Result. For example, "/me.php" becomes "<apiBase>/evaluator/me.php".
        val apiBase = config.load()?.apiBase ?: throw IllegalStateException("École non configurée")
        return "$apiBase/evaluator$path"
    }

    private fun io.ktor.client.request.HttpRequestBuilder.bearer() {
        // Without a stored token no Authorization header is sent at all, and the request goes out
        // unauthenticated.
        prefs.evaluatorToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** Message d'erreur API (`{ "error", "message" }`) ou message neutre selon le code. */
    private suspend fun io.ktor.client.statement.HttpResponse.failure(body: String): Nothing {
        val parsed = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        // A server message is used only when it is present and not blank. Otherwise the status
        // decides: a 404 gives the "not available" text, a 503 gives the "server unavailable"
        // text, and something like a 403 gets the generic text.
        val message = parsed?.message?.takeIf { it.isNotBlank() } ?: when {
            status.value == 404 -> "L’espace évaluateur n’est pas disponible dans cet établissement."
            status.value >= 500 -> "Le serveur de l’établissement est momentanément indisponible."
            else -> "Action impossible pour le moment."
        }
        // The local session is cleared before the throw, so by the time a caller sees the 401
        // failure the evaluator token is already gone.
        if (status.value == 401) prefs.clearEvaluatorSession()
        // When the body cannot be parsed as ApiError, the error code is left empty.
        throw ApiHttpException(status.value, message, parsed?.error ?: "")
    }

    private suspend inline fun <reified T> io.ktor.client.statement.HttpResponse.decode(): T {
        val body = bodyAsText()
        // The body is read before the status is checked so that failure can parse the server's
        // error payload.
        if (!status.isSuccess()) failure(body)
        return json.decodeFromString(body)
    }

    /** Comme [runCatching], mais l'annulation et les erreurs fatales sont propagées. */
    private inline fun <T> attempt(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of returning a
            // failed Result. Only Exception is caught, so Error subclasses also propagate.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    // ── Espace évaluateur ─────────────────────────────────────────────────

    /** Profil de l'évaluateur connecté. */
    suspend fun me(): Result<EvaluatorProfile> = attempt {
        http.get(url("/me.php")) { bearer() }.decode()
    }

    suspend fun rooms(): Result<EvaluatorRooms> = attempt {
        http.get(url("/rooms.php")) { bearer() }.decode()
    }

    suspend fun sheet(course: Int): Result<EvaluatorSheet> = attempt {
        http.get(url("/sheet.php")) {
            bearer()
            parameter("course", course)
        }.decode()
    }

    /** Enregistre les notes ; retourne le nombre de notes enregistrées. */
    suspend fun save(course: Int, notes: Map<Int, String>, originals: Map<Int, String>, reason: String): Result<Int> = attempt {
        val body = buildJsonObject {
            put("course", course)
            // JSON object keys must be strings, so student ids are converted. For example, {12 to
            // "15"} is sent as {"12":"15"}, and each grade stays a string value.
            put("notes", buildJsonObject { notes.forEach { (k, v) -> put(k.toString(), JsonPrimitive(v)) } })
            put("originals", buildJsonObject { originals.forEach { (k, v) -> put(k.toString(), JsonPrimitive(v)) } })
            put("reason", reason)
        }.toString()
        val response = http.post(url("/sheet.php")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The Result carries only the saved count read from the reply.
        response.decode<SavedCount>().saved
    }

    suspend fun reviews(): Result<List<EvaluatorReview>> = attempt {
        val response = http.get(url("/reviews.php")) { bearer() }
        response.decode<EvaluatorReviews>().reviews
    }

    suspend fun submitReview(id: Int): Result<Unit> = attempt {
        val body = buildJsonObject { put("review", id) }.toString()
        val response = http.post(url("/reviews.php")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The reply is decoded only so that a failure status throws, or so that a non-boolean body
        // fails decoding. The decoded values are discarded.
        response.decode<Map<String, Boolean>>()
        Unit
    }

    suspend fun team(): Result<EvaluatorTeam> = attempt {
        http.get(url("/team.php")) { bearer() }.decode()
    }

    /** Envoie une opération portant sur une session de l'équipe. */
    suspend fun decide(operation: String, session: Int): Result<Unit> = attempt {
        val body = buildJsonObject {
            put("operation", operation)
            put("session", session)
        }.toString()
        val response = http.post(url("/team.php")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // As in submitReview, decoding here only surfaces errors. The operation string is passed
        // to the server unchecked.
        response.decode<Map<String, Boolean>>()
        Unit
    }

    suspend fun progress(room: String): Result<EvaluatorRoomDetail> = attempt {
        http.get(url("/progress.php")) {
            bearer()
            parameter("room", room)
        }.decode()
    }

    suspend fun history(): Result<List<EvaluatorEvent>> = attempt {
        val response = http.get(url("/history.php")) { bearer() }
        response.decode<EvaluatorHistory>().events
    }

    suspend fun changePassword(password: String, confirm: String): Result<Unit> = attempt {
        val body = buildJsonObject {
            put("action", "password")
            put("password", password)
            put("confirm", confirm)
        }.toString()
        val response = http.post(url("/account.php")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Decoding here only turns a rejected password change into a failure.
        response.decode<Map<String, Boolean>>()
        Unit
    }

    /** Approuve un membre de l'équipe ; renvoie le message à afficher. */
    suspend fun approveMember(username: String): String = member("approve", username, "Membre approuvé.")

    /** Refuse un membre de l'équipe ; renvoie le message à afficher. */
    suspend fun rejectMember(username: String): String = member("reject", username, "Membre refusé.")

    private suspend fun member(operation: String, username: String, done: String): String = attempt {
        val body = buildJsonObject {
            put("operation", operation)
            put("username", username)
        }.toString()
        http.post(url("/team.php")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(body)
        }.decode<Map<String, Boolean>>()
    }.fold({ done }, { it.message ?: "Action impossible pour le moment." })

    /** Déconnexion côté serveur (échecs ignorés) puis nettoyage de la session locale. */
    suspend fun logout() {
        // runCatching swallows every error here, including a missing configuration.
        runCatching {
            val body = buildJsonObject { put("action", "logout") }.toString()
            http.post(url("/account.php")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        // This runs whether or not the server call succeeded, so the device is always logged out
        // locally.
        prefs.clearEvaluatorSession()
    }

}
