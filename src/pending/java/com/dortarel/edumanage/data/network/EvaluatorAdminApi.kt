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

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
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

// ---------------- /evaluator_admin ----------------

// overview → { totals{teams,active,disabled,links,tests,answers}, avgDurationMin, lastLogin }
@Serializable data class EvaTotals(val teams: Int = 0, val active: Int = 0, val disabled: Int = 0,
                                   val links: Int = 0, val tests: Int = 0, val answers: Int = 0)

/**
 * A response without totals still decodes, with every counter at 0.
 */
@Serializable data class EvaOverview(val totals: EvaTotals = EvaTotals(),
                                     val avgDurationMin: Double = 0.0, val lastLogin: String = "")

// teams → { activeYear, teams[], members[] }
@Serializable data class EvaTeamRow(val id: Int, val code: String = "", val name: String = "",
                                    val leadType: String = "", val links: Int = 0, val members: Int = 0,
                                    val account: Int = 0, val lastLogin: String = "", val status: String = "archivee")

@Serializable data class EvaMemberRow(val team: String = "", val name: String = "",
                                      val prenom: String = "", val classe: String = "")

/**
 * Each team row requires id, which has no default. One row without a usable id makes the whole
 * EvaTeams decode throw.
 */
@Serializable data class EvaTeams(val activeYear: String = "", val teams: List<EvaTeamRow> = emptyList(),
                                  val members: List<EvaMemberRow> = emptyList())

// accounts → { accounts[] }
@Serializable data class EvaAccountRow(val team: String = "", val teamId: Int = 0, val state: String = "",
                                       val username: String = "", val email: String? = null,
                                       val lastLogin: String = "")
/**
 * Missing or empty accounts decode to an empty list. email stays null when absent.
 */
@Serializable data class EvaAccounts(val accounts: List<EvaAccountRow> = emptyList())

// approvals → { term, gridPercent, intensive, live[], unpublished[] }
@Serializable data class EvaApprovalTest(val id: Int, val team: String = "", val subject: String = "",
                                         val classe: String = "", val note: Double? = null,
                                         val percent: Double? = null, val created: String = "")
/**
 * gridPercent is nullable, so an absent grid (null) stays distinct from a grid of 0.0.
 */
@Serializable data class EvaApprovals(val term: String = "", val gridPercent: Double? = null,
                                      val intensive: Boolean = false,
                                      val live: List<EvaApprovalTest> = emptyList(),
                                      val unpublished: List<EvaApprovalTest> = emptyList())

// links → { links[], myLinks[] }
@Serializable data class EvaLink(val id: Int, val team: String = "", val matiere: String = "",
                                 val cours: String = "", val classCode: String = "", val classe: String = "",
                                 val validite: String = "")
/**
 * Both lists default to empty. Each EvaLink still needs an id.
 */
@Serializable data class EvaLinks(val links: List<EvaLink> = emptyList(), val myLinks: List<EvaLink> = emptyList())

// oversight → { year, period, tests[], stats{avgPct,…}, alerts[] }
@Serializable data class EvaOversightTest(val id: Int, val team: String = "", val classe: String = "",
                                          val avgPct: Double? = null, val n: Int = 0,
                                          val status: String = "medium")
/**
 * at is nullable and not coerced, so an alert with no timestamp keeps null.
 */
@Serializable data class EvaAlert(val at: String? = null, val type: String = "info",
                                  val title: String = "", val msg: String = "", val user: String = "")

/**
 * stats is kept as a raw JsonObject, so unknown statistic keys survive decoding. Only avgPct is
 * read, through the property below.
 */
@Serializable data class EvaOversight(val year: String = "", val period: String = "",
                                      val tests: List<EvaOversightTest> = emptyList(),
                                      val stats: JsonObject? = null, val alerts: List<EvaAlert>? = null) {
    // Uses JsonPrimitive.doubleOrNull. {"avgPct":72.5} gives 72.5, and the string "72.5" also
    // parses to 72.5. A JSON null, a non-numeric string or a nested object gives null, as does a
    // missing stats.
    val avgPct: Double? get() = stats?.get("avgPct")?.let { (it as? JsonPrimitive)?.doubleOrNull }
}

// journal → { logs[] }
@Serializable data class EvaJournalLog(val id: Int, val at: String = "", val user: String? = null,
                                       val email: String? = null, val type: String = "info",
                                       val title: String = "", val msg: String = "")
@Serializable data class EvaJournal(val logs: List<EvaJournalLog> = emptyList())

// Réponse générique d'un POST action.php ({ ok, … })
@Serializable data class EvaActionResult(val ok: Boolean = false, val name: String = "",
                                         val changed: Int = 0, val linked: Int = 0, val error: String? = null)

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

@Serializable data class DelibStudentRow(
    val id: Int = 0, val prenom: String = "", val nom: String = "",
    val sexe: String = "", val moy: Double? = null, val rangSection: Int? = null,
    val rangClasse: Int? = null, val smi: Boolean = false, val decision: String = "")

/**
 * section has no default, so a group without it fails the whole report.
 */
@Serializable data class DelibSectionGroup(
    val section: String, val students: List<DelibStudentRow> = emptyList())

/**
 * A class group needs an id. Its sections default to empty.
 */
@Serializable data class DelibClassGroup(
    val id: Int, val code: String = "", val annee: String = "",
    val sections: List<DelibSectionGroup> = emptyList())

/** Rapport de délibérations : { vue, annee, periode, classes[] }. */
@Serializable data class DelibReport(
    val vue: String = "", val annee: String = "", val periode: String = "",
    val classes: List<DelibClassGroup> = emptyList())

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
