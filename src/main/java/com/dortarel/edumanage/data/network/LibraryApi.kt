/*
 * Wraps every call to the library loan desk endpoint as suspend extensions on EduApiClient, each
 * returning a Result mapped from the JSON that moduleGet or modulePost yields. Reads pass their
 * parameters in a query map, and writes send a JSON body whose "action" key picks the operation.
 * Replies go through the private parse functions, which build the loan desk model objects. Those
 * parsers rely on the tolerant getters at the end, so a missing or mistyped field becomes 0,
 * false, "" or an empty list instead of an error. Only a failure from the client itself yields a
 * failed Result.
 */
package com.dortarel.edumanage.data.network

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

/**
 * Single endpoint shared by all reads and writes; the query "action" or the body "action" selects
 * the operation.
 */
private const val LOANS = "/library/loans.php"

/*
 * Appels du module Bibliothèque sur `/library/loans.php`.
 *
 * Lecture : [loanDeskConfig], [loanDeskLoans] (prêts en cours / en retard),
 * [loanDeskMemberLoans], [loanDeskSearchMembers], [loanDeskSearchItems], [loanDeskScan].
 * Écriture : [loanDeskLend], [loanDeskReturn], [loanDeskReturnByCode],
 * [loanDeskRenew], [loanDeskCancel].
 */

/** Configuration « guichet prêt » : `GET ?action=config`. */
suspend fun EduApiClient.loanDeskConfig(): Result<LoanDeskConfig> =
    moduleGet(LOANS, mapOf("action" to "config")).map { d ->
        LoanDeskConfig(
            canWrite = d.getBoolean("can_write"),
            dureeEleve = d.getInt("duree_eleve"),
            dureeEnseignant = d.getInt("duree_enseignant"),
            dureeModifiable = d.getBoolean("duree_modifiable"),
            annulation = d.getBoolean("annulation"),
        )
    }

/** Liste des prêts en cours, ou en retard si [retards]. */
suspend fun EduApiClient.loanDeskLoans(retards: Boolean): Result<LoanDeskList> {
    // When retards is false, no query parameter is sent at all, not even an action, so the
    // in-progress list is whatever the endpoint returns for a bare GET.
    val q = if (retards) mapOf("retards" to "1") else emptyMap()
    // The loans come from the "rows" array; if it is missing or not an array, the list is empty
    // rather than the call failing.
    return moduleGet(LOANS, q).map { d ->
        LoanDeskList(
            available = d.getBoolean("available"),
            message = d.getString("message"),
            canWrite = d.getBoolean("can_write"),
            loans = d.getObjs("rows").map { it.parseLoan() },
        )
    }
}

/** Recherche d'emprunteurs (`?action=search_member`). */
suspend fun EduApiClient.loanDeskSearchMembers(q: String): Result<List<LoanDeskMember>> =
    moduleGet(LOANS, mapOf("action" to "search_member", "q" to q))
        .map { d -> d.getObjs("rows").map { it.parseMember() } }

/** Recherche d'exemplaires (`?action=search_item`). */
suspend fun EduApiClient.loanDeskSearchItems(q: String): Result<List<LoanDeskItem>> =
    moduleGet(LOANS, mapOf("action" to "search_item", "q" to q))
        .map { d -> d.getObjs("rows").map { it.parseItem() } }

/** Lecture d'un code-barres (`?action=scan`) : renvoie le membre ou l'exemplaire reconnu. */
suspend fun EduApiClient.loanDeskScan(code: String): Result<LoanDeskScan> =
    moduleGet(LOANS, mapOf("action" to "scan", "code" to code)).map { d ->
        when (d.getString("type")) {
            "membre" -> LoanDeskScan(member = (d["member"] as? JsonObject)?.parseMember(), item = null)
            "exemplaire" -> LoanDeskScan(member = null, item = (d["item"] as? JsonObject)?.parseItem())
            else -> LoanDeskScan(null, null)
        }
    }

/** Prêts en cours d'un emprunteur + sa situation amende (`?action=member_loans`). */
suspend fun EduApiClient.loanDeskMemberLoans(idEmpr: Int): Result<LoanDeskMemberLoans> =
    moduleGet(LOANS, mapOf("action" to "member_loans", "id" to idEmpr.toString())).map { d ->
        LoanDeskMemberLoans(
            loans = d.getObjs("rows").map { it.parseLoan() },
            nbRetards = d.getInt("nb_retards"),
            amendeSolde = d.getDouble("amende_solde") ?: 0.0,
            amendeBloque = d.getBoolean("amende_bloque"),
            peutPreter = d.getBoolean("peut_preter"),
        )
    }

/** Crée un prêt (`POST`, action `lend`). [duree] null : champ non envoyé. */
suspend fun EduApiClient.loanDeskLend(
    idEmpr: Int,
    explId: Int,
    duree: Int?,
): Result<LoanDeskResult> {
    // When duree is null, the "duree" key is left out entirely rather than sent as a JSON null.
    val body = buildJsonObject {
        put("action", "lend")
        put("id_empr", idEmpr)
        put("expl_id", explId)
        if (duree != null) put("duree", duree)
    }
    return modulePost(LOANS, body).map { it.parseResult() }
}

/** Retourne un exemplaire par son identifiant (`POST`, action `return`). */
suspend fun EduApiClient.loanDeskReturn(explId: Int): Result<LoanDeskResult> =
    modulePost(LOANS, buildJsonObject {
        // Same action as loanDeskReturnByCode; the two calls differ only by sending "expl_id" here
        // instead of "expl_cb".
        put("action", "return")
        put("expl_id", explId)
    }).map { it.parseResult() }

/** Retourne un exemplaire par son code-barres (`POST`, action `return` avec `expl_cb`). */
suspend fun EduApiClient.loanDeskReturnByCode(cb: String): Result<LoanDeskResult> =
    modulePost(LOANS, buildJsonObject {
        // The barcode is sent as a string under "expl_cb", with no "expl_id" key.
        put("action", "return")
        put("expl_cb", cb)
    }).map { it.parseResult() }

/** Prolonge un prêt (`POST`, action `renew`) de [jours] jours. */
suspend fun EduApiClient.loanDeskRenew(explId: Int, jours: Int): Result<LoanDeskResult> =
    modulePost(LOANS, buildJsonObject {
        // jours is sent as given, with no range check on this side.
        put("action", "renew")
        put("expl_id", explId)
        put("jours", jours)
    }).map { it.parseResult() }

/** Annule un prêt (`POST`, action `cancel`). */
suspend fun EduApiClient.loanDeskCancel(explId: Int): Result<LoanDeskResult> =
    modulePost(LOANS, buildJsonObject {
        put("action", "cancel")
        put("expl_id", explId)
    }).map { it.parseResult() }

/**
 * Shared by all write calls; a reply missing "ok" reads as false, and missing text fields read as
 * "".
 */
private fun JsonObject.parseResult() = LoanDeskResult(
    ok = getBoolean("ok"),
    msg = getString("msg"),
    retour = getString("retour"),
    illimite = getBoolean("illimite"),
)

/**
 * Normalises one row of a loan list, used by both loanDeskLoans and loanDeskMemberLoans.
 */
private fun JsonObject.parseLoan(): LoanDeskLoan {
    // Read raw so that a value starting with "0000" can be turned into "" below, while any other
    // value is kept unchanged; "date", by contrast, keeps only its first 10 characters.
    val retourRaw = getString("retour")
    return LoanDeskLoan(
        explId = getInt("expl_id"),
        titre = getString("titre"),
        auteurs = getString("auteurs"),
        membre = getString("membre"),
        idEmpr = getInt("id_empr"),
        cote = getString("cote"),
        cb = getString("cb"),
        date = getString("date").take(10),
        retour = if (retourRaw.startsWith("0000")) "" else retourRaw,
        joursRetard = getInt("jours_retard").coerceAtLeast(0),
    )
}

/**
 * "actif" and "peut_preter" fall back to true only when the key is absent; a key present with JSON
 * null is not Kotlin null, so it goes to getBoolean and yields false.
 */
private fun JsonObject.parseMember(): LoanDeskMember = LoanDeskMember(
    idEmpr = getInt("id_empr"),
    cb = getString("cb"),
    nom = getString("nom"),
    prenom = getString("prenom"),
    categ = getString("categ"),
    estEnseignant = getBoolean("est_enseignant"),
    detail = getString("detail"),
    dureeDefaut = getInt("duree_defaut"),
    nbPrets = getInt("nb_prets"),
    nbRetards = getInt("nb_retards"),
    amendeSolde = getDouble("amende_solde") ?: 0.0,
    amendeBloque = getBoolean("amende_bloque"),
    // Vrai par défaut si le champ est absent.
    actif = if (this["actif"] != null) getBoolean("actif") else true,
    peutPreter = if (this["peut_preter"] != null) getBoolean("peut_preter") else true,
)

/**
 * Builds one copy record from a search or scan reply; an absent "est_prete" reads as false.
 */
private fun JsonObject.parseItem(): LoanDeskItem = LoanDeskItem(
    explId = getInt("expl_id"),
    cb = getString("cb"),
    cote = getString("cote"),
    titre = getString("titre"),
    auteurs = getString("auteurs"),
    estPrete = getBoolean("est_prete"),
    emprunteur = getString("emprunteur"),
)

// ---- Extensions tolérantes sur JsonObject ----

private fun JsonElement?.prim(): JsonPrimitive? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }

/**
 * An absent key, a JSON null or an object or array all give ""; a number gives its text, so 12
 * becomes "12".
 */
private fun JsonObject.getString(k: String): String = this[k].prim()?.content.orEmpty()

// Repli sur le contenu texte, en acceptant la virgule décimale.
private fun JsonObject.getDouble(k: String): Double? {
    // Returns null instead of 0 so that callers pick their own default. For example, the string
    // "12,5" fails doubleOrNull and then parses as 12.5 after the comma is swapped for a dot.
    val p = this[k].prim() ?: return null
    return p.doubleOrNull ?: p.content.replace(',', '.').toDoubleOrNull()
}

/**
 * A whole number parses directly; "3.7" fails intOrNull and is then truncated through Double to 3.
 * Text that cannot be parsed, and absent keys, give 0.
 */
private fun JsonObject.getInt(k: String): Int {
    val p = this[k].prim() ?: return 0
    return p.intOrNull ?: p.content.toDoubleOrNull()?.toInt() ?: 0
}

// booleanOrNull ne reconnaît pas 0/1 : repli sur la valeur entière.
private fun JsonObject.getBoolean(k: String): Boolean {
    // For example, true or "true" gives true, 1 or 2 gives true, 0 gives false, and "yes" matches
    // neither and gives false.
    val p = this[k].prim() ?: return false
    return p.booleanOrNull ?: p.intOrNull?.let { it != 0 } ?: false
}

/**
 * Elements that are not objects are dropped silently, so [ {..}, 5 ] yields one object.
 */
private fun JsonObject.getObjs(k: String): List<JsonObject> =
    (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
