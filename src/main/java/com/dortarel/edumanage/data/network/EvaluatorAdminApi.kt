/*
 * Evaluator-admin and deliberation screens get their data from here: each GET extension calls
 * moduleGet with a path and a query map, then turns the JsonObject inside the Result into a typed
 * class through the shared lenient adminJson. evaAction is the only write path; it builds a JSON
 * body and posts it with modulePost. Almost every DTO field has a default, so missing keys decode
 * to empty values rather than failing. A failed request passes through as a failure Result.
 * Result.map rethrows errors from its transform, so a decoding error is thrown out of the call
 * rather than wrapped.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

// Module Evaluateurs — DTO et appels de « evaluator_admin » + « evaluations ».

private val adminJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

/**
 * Looks up the serializer for the reified T in adminJson's module. With ignoreUnknownKeys, extra
 * server keys are dropped. With coerceInputValues, a null sent for a non-null field that has a
 * default becomes that default, so "links": null reads as 0.
 */
private inline fun <reified T> JsonObject.to(): T =
    adminJson.decodeFromJsonElement(adminJson.serializersModule.serializer<T>(), this)

// ---------------- Appels ----------------

suspend fun EduApiClient.evaOverview() = moduleGet("/evaluator_admin/overview.php").map { it.to<EvaOverview>() }
suspend fun EduApiClient.evaTeams() = moduleGet("/evaluator_admin/teams.php").map { it.to<EvaTeams>() }
suspend fun EduApiClient.evaAccounts() = moduleGet("/evaluator_admin/accounts.php").map { it.to<EvaAccounts>() }
suspend fun EduApiClient.evaApprovals() = moduleGet("/evaluator_admin/approvals.php").map { it.to<EvaApprovals>() }
/**
 * The account parameter is sent only when positive. evaLinks() or evaLinks(-1) send no query.
 */
suspend fun EduApiClient.evaLinks(account: Int = 0): Result<EvaLinks> {
    val q = if (account > 0) mapOf("account" to account.toString()) else emptyMap()
    return moduleGet("/evaluator_admin/links.php", q).map { it.to<EvaLinks>() }
}
/**
 * All three keys are always sent, even as empty strings.
 */
suspend fun EduApiClient.evaOversight(year: String = "", period: String = "", room: String = ""): Result<EvaOversight> {
    val q = mapOf("year" to year, "period" to period, "room" to room)
    return moduleGet("/evaluator_admin/oversight.php", q).map { it.to<EvaOversight>() }
}
/**
 * Only non-default options become parameters. evaJournal(120, true) sends before=120&alerts=1.
 * evaJournal() sends nothing.
 */
suspend fun EduApiClient.evaJournal(before: Int = 0, alertsOnly: Boolean = false): Result<EvaJournal> {
    val q = buildMap { if (before > 0) put("before", before.toString()); if (alertsOnly) put("alerts", "1") }
    return moduleGet("/evaluator_admin/journal.php", q).map { it.to<EvaJournal>() }
}

/** Mutation via action.php. Passe l'action + des champs libres ; les valeurs null sont omises. */
suspend fun EduApiClient.evaAction(action: String, fields: Map<String, Any?> = emptyMap()): Result<EvaActionResult> {
    // "action" is put first. A field key of "action" would replace it, because the builder keeps
    // one value per key.
    val body = buildJsonObject {
        put("action", action)
        for ((k, v) in fields) {
            when (v) {
                // A null value leaves the key out of the body entirely, so the server sees it as
                // absent rather than null.
                null -> Unit
                is Boolean -> put(k, v)
                is Number -> put(k, v)
                else -> put(k, v.toString())
            }
        }
    }
    // Decodes with the same lenient settings as to(). A reply with no ok reads as ok = false.
    return modulePost("/evaluator_admin/action.php", body).map { adminJson.decodeFromJsonElement(EvaActionResult.serializer(), it) }
}

// ---------------- /evaluations (délibérations classiques) ----------------

/**
 * Lecture seule (GET). Les paramètres partent tels quels dans la requête :
 * [view] → vue, [year] → annee, [period] → periode, [option] → option, [room] → classe, [threshold] → seuil.
 */
suspend fun EduApiClient.deliberations(
    view: String, year: String = "", period: String = "",
    option: String = "", room: String = "", threshold: String = ""
): Result<DelibReport> {
    /**
     * All six keys always go out, empty ones included. deliberations("x") sends vue=x with the
     * other five parameters blank.
     */
    val q = mapOf("vue" to view, "annee" to year, "periode" to period,
                  "option" to option, "classe" to room, "seuil" to threshold)
    /**
     * The report decodes leniently. A reply with no classes gives an empty list, not an error.
     */
    return moduleGet("/evaluations/deliberations.php", q).map { it.to<DelibReport>() }
}
