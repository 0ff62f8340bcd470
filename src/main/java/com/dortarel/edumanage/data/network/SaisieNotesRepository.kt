package com.dortarel.edumanage.data.network

import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private val snJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

/**
 * Saisie des notes d'une évaluation : cache de lecture et brouillons
 * persistés hors-ligne. Envoi en bloc avec un résultat par matricule ;
 * seuls les brouillons acceptés sont vidés.
 */
class SaisieNotesRepository(
    private val api: EduApiClient,
    private val prefs: AppPreferences,
) {
    /** Sérialise les lectures-écritures des brouillons et des rejets. */
    private val mutex = Mutex()

    private fun owner() = "${prefs.userId ?: ""}@${api.apiRoot()}"
    private fun cacheKey(k: String) = "saisie_${owner().hashCode()}_$k"
    private fun isOffline(e: Throwable) =
        e !is ApiHttpException && e !is SaisieUnavailable

    /** 404 sans code d'erreur : module de saisie indisponible. */
    private fun unavailable(e: Throwable) =
        e is ApiHttpException && e.statusCode == 404 && e.errorCode.isBlank()

    suspend fun classes(): Result<Loaded<SnClasses>> = load("classes", emptyMap(), SnClasses.serializer())

    suspend fun fiche(idAttrib: Int): Result<Loaded<SnFiche>> =
        load("fiche_$idAttrib", mapOf("attribution" to idAttrib.toString()), SnFiche.serializer())

    private suspend fun <T> load(
        key: String, params: Map<String, String>, ser: KSerializer<T>,
    ): Result<Loaded<T>> {
        val resp = api.moduleGet("/evaluations/saisie.php", params.ifEmpty { mapOf("" to "classes") })
        if (resp.isSuccess) {
            val obj = resp.getOrThrow()
            runCatching { prefs.cachePut(cacheKey(key), obj.toString()) }
            return runCatching { Loaded(snJson.decodeFromJsonElement(ser, obj), false) }
        }
        val e = resp.exceptionOrNull()!!
        if (unavailable(e)) return Result.failure(SaisieUnavailable())
        if (isOffline(e)) {
            prefs.cacheGet(cacheKey(key))?.let { cached ->
                runCatching { Loaded(snJson.decodeFromString(ser, cached), true) }.getOrNull()
                    ?.let { return Result.success(it) }
            }
        }
        return Result.failure(e)
    }

    // --- Brouillons ---------------------------------------------------------

    private fun draftsKey() = "eval_drafts_${owner().hashCode()}"

    /** "attrib|période" → { matricule → valeur }. Format ligne par ligne
     *  « attrib|période \t matricule \t valeur » (tabulations et sauts de
     *  ligne des valeurs remplacés par des espaces dans setDraft). */
    private fun readDrafts(): MutableMap<String, MutableMap<String, String>> {
        val map = mutableMapOf<String, MutableMap<String, String>>()
        (prefs.rawGet(draftsKey()) ?: "").split('\n').forEach { line ->
            val p = line.split('\t')
            if (p.size == 3) map.getOrPut(p[0]) { mutableMapOf() }[p[1]] = p[2]
        }
        return map
    }

    private fun writeDrafts(d: Map<String, Map<String, String>>) {
        val s = d.flatMap { (k, m) -> m.map { (mat, note) -> "$k\t$mat\t$note" } }.joinToString("\n")
        prefs.rawPut(draftsKey(), s.ifBlank { null })
    }

    fun sheetKey(idAttrib: Int, periode: String) = "$idAttrib|$periode"

    fun drafts(idAttrib: Int, periode: String): Map<String, String> =
        readDrafts()[sheetKey(idAttrib, periode)] ?: emptyMap()

    /** Valeur vide = retirer du brouillon. */
    suspend fun setDraft(idAttrib: Int, periode: String, matricule: String, value: String) =
        mutex.withLock {
            val all = readDrafts()
            val m = all.getOrPut(sheetKey(idAttrib, periode)) { mutableMapOf() }
            if (value.isBlank()) m.remove(matricule)
            else m[matricule] = value.replace('\t', ' ').replace('\n', ' ')
            if (m.isEmpty()) all.remove(sheetKey(idAttrib, periode))
            writeDrafts(all)
        }

    fun pendingCount(): Int = readDrafts().values.sumOf { it.size }

    // --- Rejets de brouillons ----------------------------------------------
    // Raison de refus par note, gardée à côté du brouillon pour la montrer
    // à côté de chaque ligne.

    /** Échec réseau du dernier cycle de sync : à distinguer d'un refus. */
    private var networkFailure = false

    fun lastFailureWasNetwork(): Boolean = networkFailure

    private fun rejectsKey() = "eval_rejects_${owner().hashCode()}"

    /** "attrib|période" → { matricule → raison }. Même format ligne à ligne
     *  que les brouillons, avec le motif pour troisième colonne. */
    private fun readRejects(): MutableMap<String, MutableMap<String, String>> {
        val map = mutableMapOf<String, MutableMap<String, String>>()
        (prefs.rawGet(rejectsKey()) ?: "").split('\n').forEach { line ->
            val p = line.split('\t')
            if (p.size == 3) map.getOrPut(p[0]) { mutableMapOf() }[p[1]] = p[2]
        }
        return map
    }

    private fun writeRejects(d: Map<String, Map<String, String>>) {
        val s = d.flatMap { (k, m) -> m.map { (mat, r) -> "$k\t$mat\t${r.replace('\t', ' ').replace('\n', ' ')}" } }
            .joinToString("\n")
        prefs.rawPut(rejectsKey(), s.ifBlank { null })
    }

    /** Brouillons refusés, avec la raison du refus. */
    fun rejections(): List<DraftRejection> {
        val drafts = readDrafts()
        val rejects = readRejects()
        return rejects.flatMap { (sheet, m) ->
            val attrib = sheet.substringBefore('|').toIntOrNull() ?: return@flatMap emptyList()
            val periode = sheet.substringAfter('|')
            m.mapNotNull { (matricule, reason) ->
                val note = drafts[sheet]?.get(matricule) ?: return@mapNotNull null
                DraftRejection(attrib, periode, matricule, note, reason)
            }
        }
    }

    /** Jeter une note : ni envoi, ni raison qui traîne. */
    suspend fun discard(idAttrib: Int, periode: String, matricule: String) {
        setDraft(idAttrib, periode, matricule, "")
        mutex.withLock {
            val rejects = readRejects()
            rejects[sheetKey(idAttrib, periode)]?.remove(matricule)
            writeRejects(rejects.filterValues { it.isNotEmpty() })
        }
    }

    suspend fun discard(rejection: DraftRejection) = discard(rejection.idAttrib, rejection.periode, rejection.matricule)

    /** Corriger une note refusée : la nouvelle valeur remplace le brouillon, sans la raison du refus. */
    suspend fun correct(rejection: DraftRejection, value: String) {
        discard(rejection)
        setDraft(rejection.idAttrib, rejection.periode, rejection.matricule, value)
    }

    /** Envoie les brouillons d'une feuille. Résultat par saisie. Une entrée
     *  refusée garde sa raison à côté de son brouillon. */
    suspend fun sync(idAttrib: Int, periode: String): Result<List<SnResult>> = mutex.withLock {
        val sheet = sheetKey(idAttrib, periode)
        val pending = readDrafts()[sheet] ?: emptyMap()
        val toSend = pending.filterValues { it.isNotBlank() }
        if (toSend.isEmpty()) return@withLock Result.success(emptyList())
        val body = buildJsonObject {
            put("attribution", idAttrib); put("periode", periode)
            putJsonArray("notes") {
                toSend.forEach { (matricule, cote) ->
                    addJsonObject { put("matricule", matricule); put("cote", cote.replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(cote)) }
                }
            }
        }
        api.modulePost("/evaluations/saisie.php", body).mapCatching { resp ->
            val results = (resp["resultats"] as? JsonArray ?: emptyList()).filterIsInstance<JsonObject>().map {
                SnResult((it["matricule"] as? JsonPrimitive)?.content ?: "", (it["ok"] as? JsonPrimitive)?.content == "true", (it["message"] as? JsonPrimitive)?.content ?: "")
            }
            // Purge seulement les entrées réellement envoyées ET acceptées
            // (la valeur n'a pas été rééditée entre-temps).
            val all = readDrafts(); val m = all[sheet]
            if (m != null) {
                results.filter { it.ok }.forEach { r -> if (m[r.matricule] == toSend[r.matricule]) m.remove(r.matricule) }
                if (m.isEmpty()) all.remove(sheet)
                writeDrafts(all)
            }
            // État des rejets de cette feuille : accepté → plus rien ; refusé
            // → enregistré (ou remplacé).
            val rejects = readRejects()
            val here = rejects.getOrPut(sheet) { mutableMapOf() }
            results.forEach { r ->
                if (r.ok) here.remove(r.matricule)
                else here[r.matricule] = r.message.takeIf { it.isNotBlank() } ?: "Note refusée par l’école."
            }
            writeRejects(rejects.filterValues { it.isNotEmpty() })
            results
        }.onFailure {
            // Échec de la requête elle-même (pas un refus d'école, qui est un
            // succès ci-dessus) : la raison est la même pour toutes les notes
            // de la feuille, et elle vit à côté du brouillon pour que l'écran
            // n'ait rien à distinguer.
            if (!isOffline(it)) {
                val rejects = readRejects()
                val here = rejects.getOrPut(sheet) { mutableMapOf() }
                val reason = it.userFacingMessage()
                toSend.keys.forEach { matricule -> here[matricule] = reason }
                writeRejects(rejects)
            }
        }
    }

    /** Tente de tout envoyer (toutes feuilles). Renvoie le nombre de notes acceptées. */
    suspend fun syncAll(): Int {
        var sent = 0
        var offline = false
        readDrafts().keys.toList().forEach { key ->
            val attrib = key.substringBefore('|').toIntOrNull() ?: return@forEach
            val periode = key.substringAfter('|')
            val r = sync(attrib, periode)
            r.getOrNull()?.let { res -> sent += res.count { it.ok } }
            if (r.exceptionOrNull()?.let { e -> isOffline(e) } == true) offline = true
        }
        networkFailure = offline
        return sent
    }

    suspend fun syncPending(): Int = syncAll()
}
