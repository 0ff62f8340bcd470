/*
 * Turns a failed HTTP status and raw body into an ApiHttpException, decoding the body as an
 * ApiError when possible and letting its error code and message select one French user message.
 */
package com.dortarel.edumanage.data.network

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

// Maps a failed HTTP response to an ApiHttpException carrying a user-facing message.
internal fun parseApiHttpException(status: Int, rawBody: String, json: Json): ApiHttpException {
    // A body starting with "<" or containing "<html" anywhere counts as an HTML page and gets the
    // same message as a 404.
    val isHtml = rawBody.trimStart().startsWith("<") || rawBody.contains("<html", ignoreCase = true)
    fun parseErr(): ApiError? = try {
        json.decodeFromString(ApiError.serializer(), rawBody)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    val parsed = parseErr()
    // An unparsed body gives an empty code, so the code branches fall through to the status
    // checks.
    val code = parsed?.error ?: ""
    // Blank messages and messages containing "http" are never shown.
    val rawMessage = parsed?.message?.takeIf { it.isNotBlank() && !it.contains("http") }
    // The first matching branch wins, so 401 with "token_expired" or a blank code reads as session
    // expired, but 401 with "bad_login" reads as wrong credentials.
    val message: String = when {
        isHtml || status == 404 ->
            "L’établissement n’a pas encore l’API mobile. Réessayez après configuration."
        code == "invalid_credentials" -> "Identifiant ou mot de passe incorrect."
        code == "account_disabled" -> "Ce compte est désactivé. Contactez l’établissement."
        code == "invalid_qr" -> "QR invalide ou expiré."
        code == "invalid_code" -> rawMessage ?: "Code famille invalide, déjà utilisé ou expiré."
        code == "parent_unavailable" || code == "activation_failed" ->
            rawMessage ?: "L’espace parents n’est pas disponible pour le moment."
        code in setOf("finance_unavailable", "grades_unavailable", "school_scope_unavailable") ->
            rawMessage ?: "Données indisponibles pour ce compte. Réessayez ou contactez l’établissement."
        code.contains("token") || code.contains("expired") ||
            (status == 401 && code.isBlank()) -> "Session expirée. Reconnectez-vous."
        status == 401 ->
            "Identifiant ou mot de passe incorrect."
        status == 403 && code == "forbidden" ->
            "Accès non autorisé pour votre compte."
        status >= 500 ->
            "Le serveur de l’établissement a rencontré une erreur. Réessayez dans un instant."
        rawMessage != null -> rawMessage
        else -> parsed?.error?.takeIf { it.isNotBlank() && !it.contains("http") }
            ?: "Impossible de joindre le serveur de l’école. Réessayez."
    }
    return ApiHttpException(status, message, code)
}
