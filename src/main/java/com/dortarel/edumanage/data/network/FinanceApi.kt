/*
 * Wraps the finance endpoints of EduApiClient as suspend extension functions that send a query map
 * or JSON body through moduleGet or modulePost and map the JSON reply into Fin* model objects
 * inside Result. The typed calls read every field through the private helpers at the bottom. When
 * a key is missing, null or of another kind, those helpers fall back to an empty string, zero,
 * false, an empty object or an empty list, so a partial reply still yields a full object. toEleve,
 * toPosition and toReceipt are shared across replies. The generic finPage and finAction instead
 * decode through finPageJson, a lenient Json that ignores unknown keys, and finAction turns a
 * false success flag into a failed Result.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

// ─────────────────────────────────────────────────────────────────────────────
//  Appels du sous-module Finance : /finance/payment.php et /finance/*.php.
//
//  On garde des lectures JsonObject tolérantes : une même valeur peut arriver
//  en chaîne ou en nombre.
// ─────────────────────────────────────────────────────────────────────────────

private val finPageJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

// ── Contexte et paiement de scolarité ───────────────────────────────────────

/** Charge la situation scolaire d'un élève et l'aperçu éventuel d'un montant saisi. */
suspend fun EduApiClient.finPaymentContext(
    matricule: String,
    montant: Double? = null,
    devise: String = "USD",
    date: String = "",
): Result<FinPaymentContext> {
    // matricule and date are always sent, even when date is empty; the map is mutable so the
    // preview keys can be added below.
    val query = mutableMapOf("matricule" to matricule, "date" to date)
    // The amount and currency are added only for a strictly positive amount, so null, 0.0 or -5.0
    // send neither montant nor devise.
    if (montant != null && montant > 0) {
        // Double.toString gives Kotlin's form: 150.0 becomes "150.0", and values of 10^7 or more
        // switch to exponent notation such as "1.0E7".
        query["montant"] = montant.toString()
        query["devise"] = devise
    }
    // Nested blocks go through the helpers, so a missing eleve or situation object becomes an
    // empty JsonObject whose fields default to empty strings and zeros.
    return moduleGet("/finance/payment_context.php", query).map { response ->
        FinPaymentContext(
            eleve = response.jsonObject("eleve").toEleve(),
            annee = response.jsonString("annee"),
            date = response.jsonString("date"),
            taux = response.jsonDouble("taux") ?: 0.0,
            canWrite = response.jsonBoolean("canWrite"),
            methodes = response.jsonObjects("methodes").map {
                // Methods keep the server's order; array items that are not objects are dropped by
                // jsonObjects.
                FinMethode(it.jsonString("code"), it.jsonString("label"))
            },
            situation = response.jsonObject("situation").let {
                // Missing debt or credit figures become 0.0, so a zero here cannot be told apart
                // from an absent value.
                FinSituation(
                    detteTotale = it.jsonDouble("detteTotale") ?: 0.0,
                    detteCourante = it.jsonDouble("detteCourante") ?: 0.0,
                    detteAnterieure = it.jsonDouble("detteAnterieure") ?: 0.0,
                    credit = it.jsonDouble("credit") ?: 0.0,
                )
            },
            perceptionForcee = response.jsonBoolean("perceptionForcee"),
            frais = response.jsonObjects("frais").map {
                // id falls back to 0 when absent or unparsable, and restantFc is read as sent
                // rather than derived from restant and taux.
                FinFrais(
                    id = it.jsonInt("id"),
                    nom = it.jsonString("nom"),
                    annee = it.jsonString("annee"),
                    devise = it.jsonString("devise"),
                    montantBase = it.jsonDouble("montantBase") ?: 0.0,
                    exigible = it.jsonDouble("exigible") ?: 0.0,
                    paye = it.jsonDouble("paye") ?: 0.0,
                    restant = it.jsonDouble("restant") ?: 0.0,
                    restantFc = it.jsonDouble("restantFc") ?: 0.0,
                    estArriere = it.jsonBoolean("estArriere"),
                    selectionnable = it.jsonBoolean("selectionnable"),
                )
            },
            apercu = response.jsonObjects("apercu").map {
                // Preview lines are taken as the server returns them; no split of the entered
                // amount happens here.
                FinApercuLigne(
                    nomFrais = it.jsonString("nomFrais"),
                    annee = it.jsonString("annee"),
                    montantUsd = it.jsonDouble("montantUsd") ?: 0.0,
                    montantFc = it.jsonDouble("montantFc") ?: 0.0,
                    estArriere = it.jsonBoolean("estArriere"),
                )
            },
            apercuMessage = response.jsonString("apercuMessage").takeIf { it.isNotBlank() },
        )
    }
}

/** Enregistre un paiement. */
suspend fun EduApiClient.finRecordPayment(input: FinPaymentInput): Result<FinPaymentResult> {
    // Every key is written whatever the mode, so frais_id is sent even in auto mode.
    val body = buildJsonObject {
        put("matricule", input.matricule)
        // The boolean auto flag travels as the string "auto" or "frais".
        put("mode", if (input.auto) "auto" else "frais")
        put("frais_id", input.fraisId)
        put("devise", input.devise)
        put("montant", input.montant)
        put("methode", input.methode)
        put("date", input.date)
        put("reference", input.reference)
        put("notes", input.notes)
        put("request_key", input.requestKey)
    }
    // The receipt is parsed only when the reply holds an object under receipt; otherwise it stays
    // null, unlike the other nested reads that default to an empty object.
    return modulePost("/finance/payment.php", body).map { response ->
        FinPaymentResult(
            success = response.jsonBoolean("success"),
            message = response.jsonString("message"),
            replayed = response.jsonBoolean("replayed"),
            receipt = (response["receipt"] as? JsonObject)?.toReceipt(),
        )
    }
}

/** Paiements récents, filtrés par recherche et période. */
suspend fun EduApiClient.finRecentPayments(
    q: String = "",
    du: String = "",
    au: String = "",
    limit: Int = 40,
): Result<List<FinRecentPayment>> = moduleGet(
    "/finance/payments.php",
    mapOf("q" to q, "du" to du, "au" to au, "limit" to limit.toString()),
).map { response ->
    response.jsonObjects("paiements").map {
        // Numeric ids default to 0 and totals to 0.0; frais keeps only primitive entries, so null,
        // array or object items are dropped.
        FinRecentPayment(
            key = it.jsonString("key"),
            batchId = it.jsonString("batchId"),
            recuId = it.jsonInt("recuId"),
            paiementId = it.jsonInt("paiementId"),
            numero = it.jsonString("numero"),
            matricule = it.jsonString("matricule"),
            eleve = it.jsonString("eleve"),
            date = it.jsonString("date"),
            createdAt = it.jsonString("createdAt"),
            methode = it.jsonString("methode"),
            devise = it.jsonString("devise"),
            reference = it.jsonString("reference"),
            statut = it.jsonString("statut"),
            totalUsd = it.jsonDouble("totalUsd") ?: 0.0,
            totalFc = it.jsonDouble("totalFc") ?: 0.0,
            frais = it.jsonStrings("frais"),
        )
    }
}

/** Récupère un reçu soit par batch (plusieurs lignes), soit par reçu/paiement unique. */
suspend fun EduApiClient.finReceipt(
    batchId: String = "",
    recuId: Int = 0,
    paiementId: Int = 0,
): Result<FinReceipt> = moduleGet(
    "/finance/payments.php",
    mapOf(
        "batch_id" to batchId,
        "recu_id" to recuId.takeIf { it > 0 }?.toString().orEmpty(),
        "paiement_id" to paiementId.takeIf { it > 0 }?.toString().orEmpty(),
    ),
).map { it.jsonObject("receipt").toReceipt() }

/** Lit l'état des caisses pour une période. */
suspend fun EduApiClient.finCashState(
    mode: String,
    jour: String = "",
    mois: String = "",
    debut: String = "",
    fin: String = "",
    caisse: String = "",
    vue: String = "tous",
): Result<FinCashState> = moduleGet(
    "/finance/cash_state.php",
    mapOf(
        "mode" to mode,
        "jour" to jour,
        "mois" to mois,
        "debut" to debut,
        "fin" to fin,
        "caisse" to caisse,
        "vue" to vue,
    ),
).map { response ->
    val filtres = response.jsonObject("filtres")
    // The state is built from the filters echoed in the reply, not from the arguments passed in.
    val total = response.jsonObject("total")
    // mois is the filter string from filtres, while moisList comes from the top-level mois array,
    // so the same key is read with two shapes.
    FinCashState(
        mode = filtres.jsonString("mode"),
        jour = filtres.jsonString("jour"),
        mois = filtres.jsonString("mois"),
        debut = filtres.jsonString("debut"),
        fin = filtres.jsonString("fin"),
        annee = filtres.jsonString("annee"),
        caisse = filtres.jsonString("caisse"),
        vue = filtres.jsonString("vue"),
        totalUsd = total.jsonObject("usd").toPosition(),
        totalFc = total.jsonObject("fc").toPosition(),
        caisses = response.jsonObjects("caisses").map {
            // Each cash box carries a USD and an FC position; a missing currency block gives a
            // position of all zeros.
            FinCaisseState(it.jsonInt("id"), it.jsonString("nom"), it.jsonObject("usd").toPosition(), it.jsonObject("fc").toPosition())
        },
        jours = response.jsonObjects("jours").map {
            // Daily rows are labelled by their date key and monthly rows below by mois, both as
            // FinPeriodState.
            FinPeriodState(it.jsonString("date"), it.jsonObject("usd").toPosition(), it.jsonObject("fc").toPosition())
        },
        moisList = response.jsonObjects("mois").map {
            FinPeriodState(it.jsonString("mois"), it.jsonObject("usd").toPosition(), it.jsonObject("fc").toPosition())
        },
        mouvements = response.jsonInt("mouvements"),
        journal = response.jsonObjects("journal").map {
            // montant is the only amount left nullable, so an absent or unparsable value stays
            // null, while equivUsd falls back to 0.0.
            FinJournalRow(
                date = it.jsonString("date"), reference = it.jsonString("reference"), type = it.jsonString("type"),
                caisse = it.jsonString("caisse"), sousCaisse = it.jsonString("sousCaisse"), compte = it.jsonString("compte"),
                libelle = it.jsonString("libelle"), description = it.jsonString("description"), devise = it.jsonString("devise"),
                montant = it.jsonDouble("montant"), equivUsd = it.jsonDouble("equivUsd") ?: 0.0,
            )
        },
        options = response.jsonObjects("caissesDisponibles").map {
            // actif accepts a boolean or a number, where any nonzero integer counts as true.
            FinCaisseOption(it.jsonInt("id"), it.jsonString("code"), it.jsonString("libelle"), it.jsonBoolean("actif"))
        },
        deviseInconnue = response.jsonInt("deviseInconnue"),
    )
}

/**
 * An empty object yields three empty strings.
 */
private fun JsonObject.toEleve() = FinEleve(jsonString("matricule"), jsonString("nom"), jsonString("classe"))

/**
 * The reply's final key maps to the cloture field; every missing figure becomes 0.0.
 */
private fun JsonObject.toPosition() = FinPosition(
    initial = jsonDouble("initial") ?: 0.0,
    entrees = jsonDouble("entrees") ?: 0.0,
    sorties = jsonDouble("sorties") ?: 0.0,
    ajustements = jsonDouble("ajustements") ?: 0.0,
    cloture = jsonDouble("final") ?: 0.0,
)

/**
 * Used by both finRecordPayment and finReceipt; methode prefers methodeLabel and falls back to the
 * raw methode when the label is blank.
 */
private fun JsonObject.toReceipt() = FinReceipt(
    ecole = jsonString("ecole"),
    numeros = jsonStrings("numeros"),
    batchId = jsonString("batchId"),
    recuId = jsonInt("recuId"),
    eleve = jsonObject("eleve").toEleve(),
    date = jsonString("date"),
    createdAt = jsonString("createdAt"),
    methode = jsonString("methodeLabel").ifBlank { jsonString("methode") },
    reference = jsonString("reference"),
    devise = jsonString("devise"),
    taux = jsonDouble("taux") ?: 0.0,
    caissier = jsonString("caissier"),
    totalUsd = jsonDouble("totalUsd") ?: 0.0,
    totalFc = jsonDouble("totalFc") ?: 0.0,
    lignes = jsonObjects("lignes").map {
        // Each line keeps its statut string next to both amounts, each defaulting to 0.0.
        FinReceiptLigne(
            nomFrais = it.jsonString("nomFrais"),
            annee = it.jsonString("annee"),
            montantUsd = it.jsonDouble("montantUsd") ?: 0.0,
            montantFc = it.jsonDouble("montantFc") ?: 0.0,
            statut = it.jsonString("statut"),
        )
    },
)

// Helpers JSON : tolèrent l'absence de clé et les nombres exportés en string.
private fun JsonElement?.jsonPrimitive(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }
/**
 * content gives the text of strings and the literal text of numbers and booleans, so 12.5 becomes
 * "12.5"; a missing key or JSON null gives an empty string.
 */
private fun JsonObject.jsonString(k: String): String = this[k].jsonPrimitive()?.content ?: ""
/**
 * A plain number is tried first, then the text with a comma swapped for a dot, so "12,5" gives
 * 12.5, while "1,234.5" becomes "1.234.5" and gives null.
 */
private fun JsonObject.jsonDouble(k: String): Double? = this[k].jsonPrimitive()?.let { it.doubleOrNull ?: it.content.replace(',', '.').toDoubleOrNull() }
/**
 * Fractions are truncated toward zero, so 3.9 or "3.9" gives 3, values past the Int range clamp to
 * its bounds, and unparsable text gives 0.
 */
private fun JsonObject.jsonInt(k: String): Int = this[k].jsonPrimitive()?.let { it.intOrNull ?: it.content.toDoubleOrNull()?.toInt() } ?: 0
/**
 * "1" or 1 gives true and 0 gives false, but 1.0 gives false because intOrNull rejects it; any
 * other text gives false.
 */
private fun JsonObject.jsonBoolean(k: String): Boolean = this[k].jsonPrimitive()?.let { it.booleanOrNull ?: it.intOrNull?.let { n -> n != 0 } } ?: false
/**
 * A missing key or a non-object value gives a fresh empty object, so chained reads never see null.
 */
private fun JsonObject.jsonObject(k: String): JsonObject = this[k] as? JsonObject ?: buildJsonObject {}
/**
 * Non-object items are skipped, so the list can be shorter than the array.
 */
private fun JsonObject.jsonObjects(k: String): List<JsonObject> = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
/**
 * Null, array and object items are skipped; numbers come back as their text.
 */
private fun JsonObject.jsonStrings(k: String): List<String> = (this[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive()?.content } ?: emptyList()
// ── Pont générique Finance ─────────────────────────────────────────────────
// Passe par <base>/page.php et <base>/action.php. Décodage tolérant.

/**
 * Charge une page Finance identifiée par [slug].
 * [base] vaut "/finance" par défaut.
 */
suspend fun EduApiClient.finPage(
    slug: String,
    params: Map<String, String> = emptyMap(),
    base: String = "/finance",
): Result<FinPageResponse> =
    moduleGet("$base/page.php", params + ("page" to slug)).mapCatching { el ->
        finPageJson.decodeFromJsonElement(FinPageResponse.serializer(), el)
    }

/** Envoie une action de page ; échoue avec le message du serveur si `success` est faux. */
suspend fun EduApiClient.finAction(
    page: String,
    action: String,
    data: Map<String, String>,
    base: String = "/finance",
): Result<FinActionResult> {
    // Page and action sit at the top level, and the form fields are nested under donnees.
    val body = buildJsonObject {
        put("page", page)
        put("action", action)
        // Every value is sent as a JSON string, whatever it looks like.
        put("donnees", buildJsonObject { data.forEach { (k, v) -> put(k, v) } })
    }
    // mapCatching turns the throw below and any decoding error into a failed Result.
    return modulePost("$base/action.php", body).mapCatching { o ->
        val ok = (o["success"] as? JsonPrimitive)?.booleanOrNull ?: false
        // A non-string primitive is kept as its JSON text, and an object or array is ignored.
        val msgEl = o["message"]; val errEl = o["error"]
        var msg = (msgEl as? JsonPrimitive)?.let { if (it.isString) it.content else it.toString() } ?: ""
        // The error text is used only for a refusal whose message is blank.
        if (msg.isBlank() && !ok) msg = (errEl as? JsonPrimitive)?.let { if (it.isString) it.content else it.toString() } ?: ""
        // Only a real boolean true passes: a missing success, false or {"success":"1"} all count
        // as refused. The failure carries the server text, or a generic refusal when there is
        // none.
        if (!ok) throw IllegalStateException(msg.ifBlank { "Opération refusée." })
        // On success the result always carries true, with a default confirmation when the server
        // sent no message.
        FinActionResult(true, msg.ifBlank { "Enregistré." })
    }
}
