/*
 * Extension functions on EduApiClient call the evaluations endpoints through moduleGet and
 * modulePost and map each response object into typed data, so a request failure passes through the
 * Result untouched. The GET and POST calls for periods share parsePeriodes, and those for
 * appreciations share parseAppreciations, so a POST hands back the same refreshed screen data as a
 * reload. Repechage and orientation responses are mapped inline. All reading goes through the
 * private helpers at the end, which turn missing, null or mistyped fields into defaults (empty
 * string, 0, false, null or empty list) instead of throwing.
 */
package com.dortarel.edumanage.data.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// ═══ Module ÉVALUATIONS — /evaluations/* ═══════════════════════
// Périodes, Appréciations (générées ou enregistrées),
// Examen de repêchage, Décision d'avis d'orientation.

// ─── Périodes ───────────────────────────────────────────────────

// /evaluations/periodes.php (périodes, semestres, audit).
suspend fun EduApiClient.evalPeriodes(): Result<EvalPeriodesData> =
    moduleGet("/evaluations/periodes.php").map { parsePeriodes(it) }

// /evaluations/periodes.php (POST) : action sur une période.
suspend fun EduApiClient.evalPeriodeAction(
    action: String,
    code: String,
    nom: String = "",
    semestre: String = "",
): Result<EvalPeriodesData> {
    // All four keys are always sent; nom and semestre go out as empty strings when the caller
    // leaves the defaults.
    val body = buildJsonObject {
        put("action", action)
        put("code", code)
        put("nom", nom)
        put("semestre", semestre)
    }
    // The reply is read as a full periods payload, so the caller gets the updated list and audit
    // without a second GET.
    return modulePost("/evaluations/periodes.php", body).map { parsePeriodes(it) }
}

// ─── Appréciations ──────────────────────────────────────────────

// /evaluations/appreciations.php?classe=&periode=
suspend fun EduApiClient.evalAppreciations(
    classe: String = "",
    periode: String = "",
): Result<EvalAppreciationsData> =
    moduleGet("/evaluations/appreciations.php", mapOf("classe" to classe, "periode" to periode))
        .map { parseAppreciations(it) }

/**
 * Asks the server to compute appreciations for one class and period; the result is parsed exactly
 * like evalAppreciations.
 */
suspend fun EduApiClient.evalGenererAppreciations(
    classe: String,
    periode: String,
): Result<EvalAppreciationsData> {
    val body = buildJsonObject {
        put("action", "generer")
        put("classe", classe)
        put("periode", periode)
    }
    return modulePost("/evaluations/appreciations.php", body).map { parseAppreciations(it) }
}

/**
 * Saves one appreciation per student line; an empty list still sends "lignes": [] alongside the
 * class and period.
 */
suspend fun EduApiClient.evalEnregistrerAppreciations(
    classe: String,
    periode: String,
    lignes: List<EvalAppreciationLigne>,
): Result<EvalAppreciationsData> {
    val body = buildJsonObject {
        put("action", "enregistrer")
        put("classe", classe)
        put("periode", periode)
        putJsonArray("lignes") {
            lignes.forEach { ligne ->
                addJsonObject {
                    put("matricule", ligne.matricule)
                    // Wire keys differ from the Kotlin properties: code goes out as
                    // code_appreciation and texte as texte_appreciation.
                    put("code_appreciation", ligne.code)
                    put("texte_appreciation", ligne.texte)
                }
            }
        }
    }
    return modulePost("/evaluations/appreciations.php", body).map { parseAppreciations(it) }
}

// ─── Examen de repêchage ────────────────────────────────────────

// /evaluations/repechage_examen.php?mode=&classe=&annee=
suspend fun EduApiClient.evalRepechage(
    mode: String,
    classe: String = "",
    annee: String = "",
): Result<EvalRepechageData> =
    moduleGet(
        "/evaluations/repechage_examen.php",
        mapOf("mode" to mode, "classe" to classe, "annee" to annee),
    ).map { b ->
        EvalRepechageData(
            mode = b.stringField("mode"),
            annee = b.stringField("annee"),
            annees = b.strings("annees"),
            classes = b.strings("classes"),
            classe = b.stringField("classe"),
            eleves = b.objs("eleves").map { e ->
                EvalRepechageEleve(
                    idinscription = e.intField("idinscription"),
                    matricule = e.stringField("matricule"),
                    nom = e.stringField("nom"),
                    sexe = e.stringField("sexe"),
                    nbConvoques = e.intField("nbConvoques"),
                    nbResultats = e.intField("nbResultats"),
                    suggere = e.boolField("suggere"),
                )
            },
            stats = (b["stats"] as? JsonObject)?.let { s ->
                EvalRepechageStats(
                    elevesConvoques = s.intField("elevesConvoques"),
                    convocations = s.intField("convocations"),
                    resultats = s.intField("resultats"),
                    reussis = s.intField("reussis"),
                    echoues = s.intField("echoues"),
                    moyenne = s.doubleField("moyenne"),
                )
            },
        )
    }

// /evaluations/repechage_examen.php?idinscription=&classe=&annee=&mode=
suspend fun EduApiClient.evalRepechageDetail(
    idinscription: Int,
    classe: String,
    annee: String,
    mode: String,
): Result<EvalRepechageDetail> =
    moduleGet(
        "/evaluations/repechage_examen.php",
        mapOf(
            "idinscription" to idinscription.toString(),
            "classe" to classe,
            "annee" to annee,
            "mode" to mode,
        ),
    ).map { b ->
        EvalRepechageDetail(
            idinscription = b.intField("idinscription"),
            dateExamen = b.stringField("dateExamen"),
            cours = b.objs("cours").map { c ->
                EvalRepechageCours(
                    idAttrib = c.intField("idAttrib"),
                    codeCours = c.stringField("codeCours"),
                    nomCours = c.stringField("nomCours"),
                    domaine = c.stringField("domaine"),
                    convoque = c.boolField("convoque"),
                    pourcentage = c.doubleField("pourcentage"),
                    suggere = c.boolField("suggere"),
                    pourcentageObtenu = c.doubleField("pourcentageObtenu"),
                )
            },
        )
    }

/**
 * Saves one student's repechage entry and returns a French summary built from the counts in the
 * reply rather than the parsed data.
 */
suspend fun EduApiClient.evalRepechageEnregistrer(
    idinscription: Int,
    classe: String,
    annee: String,
    dateExamen: String,
    cours: List<EvalRepechageSaisie>,
): Result<String> {
    val body = buildJsonObject {
        put("action", "enregistrer")
        // idinscription is sent as a JSON number here, whereas the GET calls pass it as query
        // text.
        put("idinscription", idinscription)
        put("classe", classe)
        put("annee", annee)
        put("date_examen", dateExamen)
        putJsonArray("cours") {
            cours.forEach { c ->
                addJsonObject {
                    // The key is written with a capital I, unlike the idAttrib key read back in
                    // evalRepechageDetail.
                    put("IdAttrib", c.idAttrib)
                    put("codeCours", c.codeCours)
                    put("nomCours", c.nomCours)
                    put("checked", c.checked)
                    // The percentage stays a string but is trimmed and gets a dot decimal, so "
                    // 12,5 " is sent as "12.5"; an empty field stays "".
                    put("pourcentage", c.pourcentage.trim().replace(',', '.'))
                }
            }
        }
    }
    // With nb = 3 and nb_resultats = 2 the text reads "3 cours convoqué(s), 2 résultat(s)
    // saisi(s)."; a missing count shows as 0.
    return modulePost("/evaluations/repechage_examen.php", body).map { b ->
        "${b.intField("nb")} cours convoqué(s), ${b.intField("nb_resultats")} résultat(s) saisi(s)."
    }
}

/**
 * Convokes the suggested students of a whole class and year in one call, with no per-student list
 * in the body.
 */
suspend fun EduApiClient.evalRepechageConvoquerSuggeres(
    classe: String,
    annee: String,
): Result<String> {
    val body = buildJsonObject {
        put("action", "convoquer_suggeres")
        put("classe", classe)
        put("annee", annee)
    }
    return modulePost("/evaluations/repechage_examen.php", body).map {
        // The server message is returned as is, or an empty string when the reply has no usable
        // message.
        it.stringField("message")
    }
}

// ─── Décision d'avis d'orientation ──────────────────────────────

// /evaluations/avis_orientation.php?annee=&periode=
suspend fun EduApiClient.evalAvisOrientation(
    annee: String = "",
    periode: String = "",
): Result<EvalAvisData> =
    moduleGet(
        "/evaluations/avis_orientation.php",
        mapOf("annee" to annee, "periode" to periode),
    ).map { b ->
        EvalAvisData(
            annee = b.stringField("annee"),
            annees = b.strings("annees"),
            periode = b.stringField("periode"),
            periodeNom = b.stringField("periodeNom"),
            periodes = b.objs("periodes")
                .map { EvalOption(it.stringField("code"), it.stringField("nom")) },
            classes = b.strings("classes"),
            eleves = b.objs("eleves").map { e ->
                EvalAvisEleve(
                    matricule = e.stringField("matricule"),
                    nom = e.stringField("nom"),
                    classe = e.stringField("classe"),
                    sexe = e.stringField("sexe"),
                    lieuNaissance = e.stringField("lieuNaissance"),
                    dateNaissance = e.stringField("dateNaissance"),
                    avis = e.stringField("avis"),
                    groupe = e.stringField("groupe"),
                    pourcentage = e.doubleField("pourcentage"),
                )
            },
            garcons = b.intField("garcons"),
            filles = b.intField("filles"),
            total = b.intField("total"),
            repartition = b.objs("repartition")
                .map { EvalAvisRepartition(it.stringField("avis"), it.intField("nombre")) },
            champsManquants = b.strings("champsManquants"),
            exportUrl = b.stringField("exportUrl"),
        )
    }

/**
 * Export Excel (EO2T) : adresse à usage unique, ouverte sans nouvelle connexion, de la page
 * d'export que le serveur indique ([EvalAvisData.exportUrl]).
 */
suspend fun evalExportAvisOrientation(api: EduApiClient, data: EvalAvisData): Result<WebTicketResponse> =
    api.webTicket(data.exportUrl)

// ─── Parsing partagé ────────────────────────────────────────────

private fun parsePeriodes(b: JsonObject): EvalPeriodesData {
    // Shared by the GET and the POST action, so both results have the same shape.
    return EvalPeriodesData(
        annee = b.stringField("annee"),
        periodes = b.objs("periodes").map {
            // active and saisieOuverte also accept 0/1 through boolField.
            EvalPeriode(
                code = it.stringField("code"),
                nom = it.stringField("nom"),
                semestre = it.stringField("semestre"),
                semestreNom = it.stringField("semestreNom"),
                active = it.boolField("active"),
                saisieOuverte = it.boolField("saisieOuverte"),
            )
        },
        semestres = b.objs("semestres")
            .map { EvalSemestre(it.stringField("code"), it.stringField("nom")) },
        audit = b.objs("audit").map {
            // Audit rows are kept as plain strings; createdAt is not parsed into a date.
            EvalPeriodeAudit(
                periode = it.stringField("periode"),
                action = it.stringField("action"),
                scope = it.stringField("scope"),
                username = it.stringField("username"),
                createdAt = it.stringField("createdAt"),
            )
        },
    )
}

private fun parseAppreciations(b: JsonObject): EvalAppreciationsData {
    // Shared by the GET, generer and enregistrer calls; a blank or missing message becomes null so
    // callers can test for its presence.
    return EvalAppreciationsData(
        annee = b.stringField("annee"),
        classes = b.strings("classes"),
        periodes = b.strings("periodes"),
        paliers = b.objs("paliers").map {
            // A band with no readable bounds falls back to 0.0 to 20.0, so a band missing both
            // limits covers every average.
            EvalPalier(
                code = it.stringField("code"),
                label = it.stringField("label"),
                couleur = it.stringField("couleur"),
                min = it.doubleField("min") ?: 0.0,
                max = it.doubleField("max") ?: 20.0,
                texte = it.stringField("texte"),
            )
        },
        classe = b.stringField("classe"),
        periode = b.stringField("periode"),
        eleves = b.objs("eleves").map {
            // moyenne stays null when absent or unreadable, which keeps it distinct from a real
            // 0.0.
            EvalAppreciationEleve(
                matricule = it.stringField("matricule"),
                nom = it.stringField("nom"),
                sexe = it.stringField("sexe"),
                moyenne = it.doubleField("moyenne"),
                palierMoyenne = it.stringField("palierMoyenne"),
                palierCouleur = it.stringField("palierCouleur"),
                code = it.stringField("code"),
                codeLabel = it.stringField("codeLabel"),
                codeCouleur = it.stringField("codeCouleur"),
                texte = it.stringField("texte"),
                conduite = it.stringField("conduite"),
                enregistre = it.boolField("enregistre"),
                parDefaut = it.boolField("parDefaut"),
            )
        },
        message = b.stringField("message").ifBlank { null },
    )
}

// ─── Helpers JSON ───────────────────────────────────────────────

private fun JsonElement?.prim(): JsonPrimitive? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }

/**
 * Any primitive gives its text, so 12 becomes "12" and true becomes "true"; absent keys, JSON
 * null, arrays and objects all give "".
 */
private fun JsonObject.stringField(k: String): String =
    this[k].prim()?.content.orEmpty()

// Accepte aussi les décimales écrites avec une virgule.
private fun JsonObject.doubleField(k: String): Double? {
    // Absent keys, JSON null and non-primitive values give null rather than 0.
    val p = this[k].prim() ?: return null
    // Numbers and dotted strings parse directly; "12,5" fails the first try and becomes 12.5.
    // Every comma is replaced, so "1,234,5" yields null.
    return p.doubleOrNull ?: p.content.replace(',', '.').toDoubleOrNull()
}

/**
 * Never null: anything unreadable counts as 0.
 */
private fun JsonObject.intField(k: String): Int {
    // Absent keys, JSON null and non-primitive values give 0.
    val p = this[k].prim() ?: return 0
    // Decimal values are truncated toward zero, so 12.7 or "12.7" give 12; a comma decimal such as
    // "12,5" fails both parses and gives 0.
    return p.intOrNull ?: p.content.toDoubleOrNull()?.toInt() ?: 0
}

// Accepte aussi 0 / 1 comme booléen.
private fun JsonObject.boolField(k: String): Boolean {
    // Absent keys, JSON null and non-primitive values give false.
    val p = this[k].prim() ?: return false
    // After the boolean parse, any whole number other than 0 is true, so 2 gives true; "1.0" or
    // other text falls through to false.
    return p.booleanOrNull ?: p.intOrNull?.let { it != 0 } ?: false
}

/**
 * Elements that are not objects are dropped silently, and an absent key or non-array value yields
 * an empty list.
 */
private fun JsonObject.objs(k: String): List<JsonObject> =
    (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * JSON nulls and nested arrays or objects are skipped; numbers and booleans are kept as their
 * text.
 */
private fun JsonObject.strings(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { it.prim()?.content }.orEmpty()
