/*
 * Wraps the school server's sections endpoints in suspend calls that return Result values. Each
 * public method builds a query map or a JSON body and ends in get or post, and both go through
 * send. send resolves the URL from the stored config, attaches the bearer token, repeats the
 * request once after client.me() when the first reply is 401, and turns non-success or HTML
 * replies into ApiHttpException with a French user message. get and post decode the raw text,
 * rethrow cancellation, and wrap every other exception in Result.failure. The form helpers at the
 * end map field-name maps onto the typed calls and wrap the reply in SecUpdate.
 */
package com.dortarel.edumanage.data.network

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.prefs.AppPreferences

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject

/** Résultat d'une modification : données à jour et message du serveur (null si vide). */
data class SecUpdate<T>(val data: T?, val message: String?)

/**
 * Client du « Module Sections » — endpoints sous `<apiBase>/sections/<file>`.
 * Bearer JWT, retry unique après un re-fetch `me()` sur 401.
 *
 * Couvre :
 *  • Vue d'ensemble (overview) et périodes,
 *  • Primaire     : notes + stats,
 *  • Maternelle   : appréciations + infos fin d'année + stats,
 *  • TENAFEP      : candidats (inscription, mise à jour, retrait),
 *  • Programme    : matières.
 */
class SectionsApi(
    private val prefs: AppPreferences,
    private val config: ConfigStore,
    private val client: EduApiClient,
    private val http: HttpClient = EduApiClient.defaultClient(),
) {
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack. coerceInputValues replaces a
     * null or unknown enum value with the property's default where one exists. isLenient accepts
     * loosely formatted JSON such as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    /**
     * Reads the config on every call. A missing config throws IllegalStateException, which get and
     * post turn into Result.failure. For example, base "B" and file "tenafep.php" give
     * "B/sections/tenafep.php".
     */
    private fun url(file: String): String {
        val base = config.load()?.apiBase ?: throw IllegalStateException("École non configurée")
        return "$base/sections/$file"
    }

    /**
     * When no token is stored, the request goes out without an Authorization header instead of
     * failing here.
     */
    private fun HttpRequestBuilder.auth() {
        prefs.jwtToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** POST/GET avec un seul retry après re-fetch `client.me()` sur 401. */
    private suspend fun send(
        file: String,
        query: Map<String, String>,
        body: JsonObject?,
    ): String {
        // Builds the whole request afresh on each call, so the retry after client.me() reads
        // prefs.jwtToken again. Blank query values are dropped, so overview(type) with annee ""
        // sends only type. A non-null body makes the request a JSON POST; otherwise it is a GET.
        suspend fun once(): HttpResponse = http.prepareRequest(url(file)) {
            auth()
            query.forEach { (k, v) -> if (v.isNotBlank()) parameter(k, v) }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
                method = HttpMethod.Post
            } else {
                method = HttpMethod.Get
            }
        }.execute()

        // Retries only once. A second 401 falls through to the error mapping below.
        var response = once()
        if (response.status.value == 401) {
            client.me()
            response = once()
        }
        val raw = response.bodyAsText()
        // Any body whose first non-blank character is '<' is treated as an HTML page rather than
        // JSON. This applies to error replies and successful ones alike.
        val looksHtml = raw.trimStart().startsWith("<")
        if (!response.status.isSuccess()) {
            // Error bodies are first read as ApiError; if that parse fails, the result is null and
            // the message comes from the status instead. The HTML/404 branch is checked first, so
            // an HTML 500 page yields the "module not available" text, not the server-error text.
            val parsed = runCatching {
                json.decodeFromString(ApiError.serializer(), raw)
            }.getOrNull()
            val msg = parsed?.message?.takeIf { it.isNotBlank() }
                ?: when {
                    looksHtml || response.status.value == 404 ->
                        "Ce module n’est pas encore disponible sur le serveur de l’établissement."
                    response.status.value == 401 -> "Session expirée. Reconnectez-vous."
                    response.status.value == 403 -> "Accès non autorisé pour votre compte."
                    response.status.value >= 500 ->
                        "Le serveur de l’établissement a rencontré une erreur. Réessayez dans un instant."
                    else -> "Impossible de joindre le serveur de l’école. Réessayez."
                }
            // The error code is "" when the body could not be parsed as ApiError.
            throw ApiHttpException(response.status.value, msg, parsed?.error ?: "")
        }
        // A 2xx HTML page is also rejected, so decoding never receives HTML.
        if (looksHtml) {
            throw ApiHttpException(
                response.status.value,
                "Ce module n’est pas encore disponible sur le serveur de l’établissement."
            )
        }
        return raw
    }

    /**
     * Being inline and reified lets it decode straight into T. Cancellation is rethrown so
     * coroutine cancellation still propagates. Network, HTTP and decoding errors all come back as
     * Result.failure.
     */
    private suspend inline fun <reified T> get(
        file: String,
        query: Map<String, String> = emptyMap(),
    ): Result<T> = try {
        val raw = send(file, query, null)
        Result.success(json.decodeFromString<T>(raw))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Same contract as get, but with no query parameters and the body sent as a POST.
     */
    private suspend inline fun <reified T> post(
        file: String,
        body: JsonObject,
    ): Result<T> = try {
        val raw = send(file, emptyMap(), body)
        Result.success(json.decodeFromString<T>(raw))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Sérialise une structure `Map<String, Map<String, String>>` en JsonObject imbriqué. */
    private fun obj(map: Map<String, Map<String, String>>): JsonObject = JsonObject(
        map.mapValues { (_, cols) ->
            JsonObject(cols.mapValues { (_, v) -> JsonPrimitive(v) })
        }
    )

    // ───────── Overview & périodes ─────────

    suspend fun overview(type: String, annee: String = "") =
        get<SecOverview>("overview.php", mapOf("type" to type, "annee" to annee))

    suspend fun periodes(type: String) =
        get<SecPeriodesResponse>("periodes.php", mapOf("type" to type))

    /**
     * The action string is passed through unchecked. The reply is decoded as the same periods
     * response that GET returns.
     */
    suspend fun periodeAction(type: String, action: String, id: Int) =
        post<SecPeriodesResponse>(
            "periodes.php",
            buildJsonObject { put("type", type); put("action", action); put("id", id) },
        )

    /**
     * Always sends action "modifier" and every field of row, even empty ones.
     */
    suspend fun periodeModifier(type: String, row: SecPeriodeRow) =
        post<SecPeriodesResponse>(
            "periodes.php",
            buildJsonObject {
                put("type", type)
                put("action", "modifier")
                put("id", row.id)
                put("libelle", row.libelle)
                put("code", row.code)
                put("date_debut", row.dateDebut)
                put("date_fin", row.dateFin)
                put("annee", row.annee)
            },
        )

    // ───────── Primaire ─────────

    suspend fun primaire(salle: String, annee: String) =
        get<SecPrimaireResponse>("primaire.php", mapOf("salle" to salle, "annee" to annee))

    /**
     * obj turns notes into an object of objects of strings. For example, {"a":{"b":"12"}} is sent
     * as "notes":{"a":{"b":"12"}}.
     */
    suspend fun primaireSave(
        salle: String,
        annee: String,
        trimestre: Int,
        typeEval: String,
        notes: Map<String, Map<String, String>>,
    ) = post<SecSaveResponse>(
        "primaire.php",
        buildJsonObject {
            put("salle", salle); put("annee", annee)
            put("trimestre", trimestre); put("type_eval", typeEval)
            put("notes", obj(notes))
        },
    )

    /**
     * trimestre goes into the query as text, so 0 becomes "0". That value is not blank, so it is
     * sent, unlike an empty annee.
     */
    suspend fun primaireStats(annee: String, trimestre: Int) =
        get<SecPrimaireStats>(
            "primaire_stats.php",
            mapOf("annee" to annee, "trimestre" to trimestre.toString()),
        )

    // ───────── Maternelle ─────────

    suspend fun maternelle(salle: String, annee: String, trimestre: Int = 0) =
        get<SecMaternelleResponse>(
            "maternelle.php",
            mapOf(
                "salle" to salle,
                "annee" to annee,
                "trimestre" to trimestre.toString(),
            ),
        )

    /**
     * The action is fixed to save_appreciations; appr is nested by obj the same way as primaire
     * notes.
     */
    suspend fun maternelleSave(
        salle: String,
        annee: String,
        trimestre: Int,
        appr: Map<String, Map<String, String>>,
    ) = post<SecSaveResponse>(
        "maternelle.php",
        buildJsonObject {
            put("salle", salle); put("annee", annee)
            put("action", "save_appreciations")
            put("trimestre", trimestre); put("appr", obj(appr))
        },
    )

    /**
     * Sends the end-of-year information for one matricule as flat fields.
     */
    suspend fun maternelleInfos(
        salle: String,
        annee: String,
        matricule: String,
        absences: List<String>,
        remarques: List<String>,
        decision: String,
        decisionDetail: String,
    ) = post<SecSaveResponse>(
        "maternelle.php",
        buildJsonObject {
            put("salle", salle); put("annee", annee)
            put("action", "save_infos"); put("matricule", matricule)
            // Always writes three slots per list. Missing entries become "", and entries past the
            // third are ignored. For example, absences ["2"] gives absences_t1 "2", absences_t2 ""
            // and absences_t3 "".
            for (i in 1..3) {
                put("absences_t$i", absences.getOrNull(i - 1).orEmpty())
                put("remarque_t$i", remarques.getOrNull(i - 1).orEmpty())
            }
            put("decision", decision); put("decision_detail", decisionDetail)
        },
    )

    suspend fun maternelleStats(annee: String, trimestre: Int) =
        get<SecMaternelleStats>(
            "maternelle_stats.php",
            mapOf("annee" to annee, "trimestre" to trimestre.toString()),
        )

    // ───────── TENAFEP ─────────

    suspend fun tenafep(annee: String) =
        get<SecTenafep>("tenafep.php", mapOf("annee" to annee))

    /** Inscrit tous les candidats de l'année, avec `centre` comme centre par défaut. */
    suspend fun tenafepInscrireTous(annee: String, centre: String) =
        post<SecTenafep>(
            "tenafep.php",
            buildJsonObject {
                put("annee", annee)
                put("action", "inscrire_tous")
                put("centre_defaut", centre)
            },
        )

    /**
     * Sends every field of edit, so the server receives the full candidate record, not just the
     * changed fields.
     */
    suspend fun tenafepUpdate(
        annee: String,
        edit: SecCandidatEdit,
    ) = post<SecTenafep>(
        "tenafep.php",
        buildJsonObject {
            put("annee", annee)
            put("action", "update_candidat")
            put("candidat_id", edit.id)
            put("numero_candidat", edit.numeroCandidat)
            put("centre_examen", edit.centre)
            put("statut", edit.statut)
            put("pourcentage", edit.pourcentage)
            put("ecole_orientation", edit.ecoleOrientation)
            put("date_orientation", edit.dateOrientation)
            put("observations", edit.observations)
        },
    )

    /**
     * Only annee and candidat_id identify the candidate to withdraw. The reply is decoded as the
     * full TENAFEP view.
     */
    suspend fun tenafepRetirer(annee: String, id: Int) =
        post<SecTenafep>(
            "tenafep.php",
            buildJsonObject {
                put("annee", annee)
                put("action", "retirer_candidat")
                put("candidat_id", id)
            },
        )

    // ───────── Programme ─────────

    suspend fun programme(type: String) =
        get<SecProgramme>("programme.php", mapOf("type" to type))

    /**
     * points is sent as a JSON string under points_max, while niveauId goes as a number.
     */
    suspend fun programmeAjouter(
        type: String,
        niveauId: Int,
        libelle: String,
        categorie: String,
        points: String,
    ) = post<SecProgramme>(
        "programme.php",
        buildJsonObject {
            put("type", type); put("action", "add_matiere")
            put("niveau_id", niveauId); put("libelle_matiere", libelle)
            put("categorie", categorie); put("points_max", points)
        },
    )

    /**
     * ordre is sent as a JSON number and actif as a JSON boolean, unlike points, which stays a
     * string.
     */
    suspend fun programmeModifier(
        type: String,
        id: Int,
        libelle: String,
        points: String,
        ordre: Int,
        actif: Boolean,
    ) = post<SecProgramme>(
        "programme.php",
        buildJsonObject {
            put("type", type); put("action", "update_matiere")
            put("matiere_id", id); put("libelle_matiere", libelle)
            put("points_max", points); put("ordre", ordre); put("actif", actif)
        },
    )

    suspend fun programmeSupprimer(type: String, id: Int) =
        post<SecProgramme>(
            "programme.php",
            buildJsonObject {
                put("type", type); put("action", "delete_matiere")
                put("matiere_id", id)
            },
        )

    // ───────── Formulaires d'administration (champs par nom) ─────────

    private fun <T> Result<T>.update(message: (T) -> String) = map { SecUpdate(it, message(it).ifBlank { null }) }

    /**
     * Missing keys become "". The update wrapper then replaces a blank reply message with null.
     * For example, {"libelle":"T1"} sends libelle "T1" and empty code, dates and annee.
     */
    suspend fun majPeriode(type: String, id: Int, fields: Map<String, String>) = periodeModifier(
        type,
        SecPeriodeRow(
            id = id, code = fields["code"].orEmpty(), libelle = fields["libelle"].orEmpty(),
            dateDebut = fields["date_debut"].orEmpty(), dateFin = fields["date_fin"].orEmpty(), annee = fields["annee"].orEmpty(),
        ),
    ).update { it.message }

    /**
     * The form key "max" feeds points_max; missing keys are sent as "".
     */
    suspend fun ajouterItem(type: String, niveauId: Int, fields: Map<String, String>) =
        programmeAjouter(type, niveauId, fields["libelle"].orEmpty(), fields["categorie"].orEmpty(), fields["max"].orEmpty())
            .update { it.message }

    /**
     * A missing or non-numeric "ordre" becomes 0. actif is true only for exactly "1", so "true" or
     * "on" send false.
     */
    suspend fun majItem(type: String, id: Int, fields: Map<String, String>) = programmeModifier(
        type, id, fields["libelle"].orEmpty(), fields["max"].orEmpty(), fields["ordre"]?.toIntOrNull() ?: 0, fields["actif"] == "1",
    ).update { it.message }

    /**
     * Wraps the deletion reply in SecUpdate, with a blank message turned into null.
     */
    suspend fun supprimerItem(type: String, id: Int) = programmeSupprimer(type, id).update { it.message }

    /** Appréciations maternelle par domaine, en un envoi (un objet par élève et domaine). */
    suspend fun saveBulkMaternelle(salle: String, annee: String, items: List<JSONObject>) =
        post<SecSaveResponse>(
            "maternelle.php",
            buildJsonObject {
                // Fixes the action to save_bulk and sends all items in one request.
                put("salle", salle); put("annee", annee)
                put("action", "save_bulk")
                // Each org.json object is turned into text and reparsed, so its structure is
                // carried into the kotlinx JsonArray as that text describes it.
                put("items", JsonArray(items.map { json.parseToJsonElement(it.toString()) }))
            },
        )
}
