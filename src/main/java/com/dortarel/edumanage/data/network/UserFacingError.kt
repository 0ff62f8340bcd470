/*
 * Turns any Throwable into a French message for display, checking API error codes first and then
 * keywords in the lowercased message. The first matching branch returns; every ApiHttpException
 * returns inside the when, so only other throwables reach the keyword checks or the final
 * fallback.
 */
package com.dortarel.edumanage.data.network

fun Throwable.userFacingMessage(): String {
    // Lowercased once so keyword checks ignore case; a null message becomes empty and matches no
    // keyword.
    val raw = (message ?: "").lowercase()
    when {
        this is ApiHttpException && errorCode == "invalid_credentials" ->
            return "Identifiant ou mot de passe incorrect."
        this is ApiHttpException && errorCode == "missing_credentials" ->
            return "Renseignez vos identifiants."
        this is ApiHttpException && errorCode == "account_disabled" ->
            return "Ce compte est désactivé. Contactez l’établissement."
        this is ApiHttpException && errorCode == "invalid_qr" ->
            return "QR invalide ou expiré."
        // Here the server's own text is preferred when non-blank and not URL-like, otherwise a
        // fixed text is used.
        this is ApiHttpException && errorCode == "invalid_code" ->
            return message?.takeIf { it.isNotBlank() && !it.looksLikeUrl() }
                ?: "Code famille invalide, déjà utilisé ou expiré."
        this is ApiHttpException && (errorCode == "parent_unavailable" || errorCode == "activation_failed") ->
            return message?.takeIf { it.isNotBlank() && !it.looksLikeUrl() }
                ?: "L’espace parents n’est pas disponible pour le moment."
        this is ApiHttpException && errorCode == "not_configured" ->
            return "Cet établissement n’est pas encore prêt. Réessayez plus tard."
        this is ApiHttpException && errorCode == "sync_upgrade_required" ->
            return "Le serveur doit être mis à jour. Vos saisies restent conservées sur cet appareil."
        this is ApiHttpException && errorCode in setOf(
            "sync_read_failed",
            "sync_schema_unavailable",
        ) ->
            return "Le serveur n’a pas pu fournir les données. Le cache précédent est conservé ; réessayez plus tard."
        this is ApiHttpException && errorCode in setOf(
            "invalid_cursor",
            "invalid_cursor_entities",
            "invalid_sync_window",
        ) ->
            return "Le téléchargement a été interrompu. Relancez la synchronisation ; les données précédentes sont conservées."
        this is ApiHttpException && errorCode in setOf("entity_not_readable", "forbidden") ->
            return "Votre compte n’est pas autorisé à synchroniser ces données. Contactez l’administration."
        // Order matters: a 401 with code "token_expired" matches here as session expiry before the
        // plain 401 branch, and a 401 with a blank code also lands here.
        this is ApiHttpException && (
            errorCode.contains("token") ||
            errorCode.contains("expired") ||
            errorCode == "session_expired" ||
            (statusCode == 401 && errorCode.isBlank())
        ) ->
            return "Session expirée. Reconnectez-vous."
        // Reached only by a 401 with a non-blank code that matched no earlier branch.
        this is ApiHttpException && statusCode == 401 ->
            return "Identifiant ou mot de passe incorrect."
        // Any other API error never falls through to the network-message heuristics below.
        this is ApiHttpException ->
            return message?.takeIf { it.isNotBlank() && !it.looksLikeUrl() }
                ?: "Impossible de terminer l’opération. Réessayez."
        // Checked before the timeout branch, so text such as "localhost timed out" gets the
        // connection message.
        raw.looksLikeUrl() || raw.contains("10.0.2.2") || raw.contains("localhost") ->
            return "Connexion au serveur indisponible. Vérifiez Internet et réessayez."
        // Unlike the API branch, "expired" here means a slow connection.
        raw.contains("timeout") || raw.contains("timed out") || raw.contains("expired") ->
            return "La connexion a pris trop de temps. Vérifiez Internet et réessayez."
        raw.contains("unable to resolve") || raw.contains("unknownhost") || raw.contains("no address") ->
            return "Impossible de joindre le serveur. Vérifiez Internet."
        // Needs "connection" plus one of the three failure words.
        raw.contains("connection") && (raw.contains("refused") || raw.contains("reset") || raw.contains("failed")) ->
            return "Serveur injoignable pour le moment. Réessayez dans un instant."
    }
    // Reached only by non-API throwables whose text matched no keyword.
    return message?.takeIf { it.isNotBlank() && !it.looksLikeUrl() }
        ?: "Une erreur est survenue. Réessayez."
}

private fun String.looksLikeUrl(): Boolean =
    contains("http://", ignoreCase = true) || contains("https://", ignoreCase = true)
