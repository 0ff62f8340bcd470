package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.db.EduManageDatabase
import com.dortarel.edumanage.db.EduManageQueries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class DataRepository(
    private val db: EduManageDatabase,
    private val sync: SyncEngine,
    private val prefs: AppPreferences,
) {
    private val queries: EduManageQueries = db.eduManageQueries
    private val json = Json { ignoreUnknownKeys = true }

    // Cache des lignes désérialisées par entité (invalidé à chaque changement de révision ou de contexte)
    private val rowsCache = LinkedHashMap<String, List<JsonObject>>()
    private var rowsCacheRevision = -1L
    private var rowsCacheContext: String? = null

    // Index inscription par classe (résolu nomSalle → code)
    private var inscriptionByClassCache: Map<String, List<JsonObject>>? = null

    // Nom complet par matricule.
    private var studentNamesCache: Map<String, String>? = null

    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.Default) { block() }

    private fun invalidateDerivedCaches() {
        inscriptionByClassCache = null
        studentNamesCache = null
    }

    /**
     * Example: " 2023 - 2024 " becomes "2023-2024".
     */
    private fun normYear(value: String): String = value.trim().replace(" ", "").lowercase()

    private fun matriculeMatches(stored: String, expected: String): Boolean =
        stored.trim().equals(expected.trim(), ignoreCase = true)

    /**
     * Année réellement couverte par les données : l'année active si elle est renseignée,
     * sinon l'année la plus fréquente parmi les inscriptions.
     */
    fun operationalYear(): String {
        schoolYears().firstOrNull { it.active }?.annee?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        return rows("inscription")
            .map { field(it, "annee").trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            ?.key
            .orEmpty()
    }

    fun schoolYearForData(): String {
        // The saved year is used only while it still matches a listed school year after trimming.
        prefs.selectedSchoolYear?.trim().orEmpty().takeIf { saved ->
            saved.isNotBlank() && schoolYears().any { it.annee?.trim() == saved }
        }?.let { return it }
        return operationalYear().ifBlank { activeYear().trim() }.ifBlank { displayYear().trim() }
    }

    fun activePeriodCode(): String = activePeriod()?.code?.trim().orEmpty()

    private fun refreshCacheContext() {
        synchronized(rowsCache) {
            val revision = sync.state.value.revision
            val context = sync.dataContext
            // A change of either revision or data context drops every cached entity list and the
            // derived indexes built from them.
            if (revision != rowsCacheRevision || context != rowsCacheContext) {
                rowsCache.clear()
                rowsCacheRevision = revision
                rowsCacheContext = context
                invalidateDerivedCaches()
            }
        }
    }

    /**
     * Reads go through one lock and a context check first, so a cached list is never served after
     * the sync revision or data context has changed. The nested lock in refreshCacheContext is the
     * same monitor and is re-entrant.
     */
    private fun rows(entity: String): List<JsonObject> = synchronized(rowsCache) {
        refreshCacheContext()
        rowsCache.getOrPut(entity) { loadRows(entity) }
    }

    /**
     * Payloads that are not a JSON object are dropped silently.
     */
    private fun loadRows(entity: String): List<JsonObject> =
        queries.selectEntities(entity, sync.dataContext).executeAsList().mapNotNull { row ->
            runCatching { json.decodeFromString<JsonObject>(row.payload) }.getOrNull()
        }

    /** Premier champ renseigné parmi les clés possibles. */
    private fun field(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            val element = obj[key] ?: continue
            val value = runCatching { element.jsonPrimitive.content }.getOrNull()
            // Missing keys, non-primitive values, blank text and the literal "null" all count as
            // absent, so the next key is tried.
            if (!value.isNullOrBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Missing or non-numeric values read as 0.
     */
    private fun intField(obj: JsonObject, key: String): Int = field(obj, key).toIntOrNull() ?: 0

    private fun normKey(value: String): String = value.trim().lowercase()

    private fun yearMatches(obj: JsonObject, year: String): Boolean {
        // A blank target year matches every row, while a row without a year never matches a
        // non-blank target.
        if (year.trim().isBlank()) return true
        val value = field(obj, "annee").trim()
        if (value.isBlank()) return false
        return normYear(value) == normYear(year)
    }

    /** Inscriptions indexées par code de classe, mises en cache. */
    private fun inscriptionByClass(): Map<String, List<JsonObject>> {
        refreshCacheContext()
        inscriptionByClassCache?.let { return it }
        // The "inscription_eleve" rows are used only when "inscription" yields no decodable rows
        // at all.
        val rows = rows("inscription").ifEmpty { rows("inscription_eleve") }
        return rows.mapNotNull { row ->
            val key = field(row, "nomSalle").trim()
            if (key.isBlank()) return@mapNotNull null
            val code = resolveClassCode(key)
            if (code.isBlank()) null else code to row
        }.groupBy({ it.first }, { it.second }).also { inscriptionByClassCache = it }
    }

    private fun studentNames(): Map<String, String> {
        refreshCacheContext()
        studentNamesCache?.let { return it }
        // Duplicate matricules keep the last student's name.
        return students().associate { it.matricule.trim() to it.fullName }.also {
            studentNamesCache = it
        }
    }

    /** Libellé par code de salle, et code par libellé normalisé. */
    private fun salleMaps(): Pair<Map<String, String>, Map<String, String>> {
        val salles = rows("salle")
        // Duplicate codes keep the last row. The label falls back to the code when nomSalle is
        // blank.
        val byCode = salles.associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        val byName = salles.associate { normKey(field(it, "nomSalle")) to field(it, "codeSalle") }
        return byCode to byName
    }

    private fun resolveClassCode(classRef: String): String {
        val ref = classRef.trim()
        if (ref.isBlank()) return ""
        val (byId, byName) = salleMaps()
        if (ref in byId) return ref
        // An unknown reference is returned as is, so inscriptions naming a class missing from
        // "salle" still group under their own text.
        return byName[normKey(ref)] ?: ref
    }

    private fun inscriptionsForClass(classRef: String, year: String): List<JsonObject> {
        val code = resolveClassCode(classRef)
        if (code.isBlank()) return emptyList()
        // Without any resolvable year, no inscriptions are returned rather than all years.
        val targetYear = year.trim().ifBlank { schoolYearForData() }
        if (targetYear.isBlank()) return emptyList()
        val (byId, _) = salleMaps()
        val label = byId[code].orEmpty()
        val byClass = inscriptionByClass()
        return (byClass[code].orEmpty())
            .filter { row ->
                if (!yearMatches(row, targetYear)) return@filter false
                val rowClass = field(row, "nomSalle").trim()
                rowClass == code || (label.isNotBlank() && rowClass == label) ||
                    inscriptionBelongsToClass(rowClass, code)
            }
    }

    /** Classes proposées : attributions de l'enseignant, sinon classes ayant des inscriptions pour l'année. */
    fun classOptionsWithEnrollments(year: String = schoolYearForData()): List<ClassOption> {
        val byId = salleMaps().first
        // A teacher without attributions for the year sees the same classes as other roles.
        val codes = if (prefs.userRole == "teacher") {
            teacherAttributions(year).map { it.third }.distinct().ifEmpty {
                inscriptionByClass().keys.filter { inscriptionsForClass(it, year).isNotEmpty() }
            }
        } else {
            inscriptionByClass().keys.filter { inscriptionsForClass(it, year).isNotEmpty() }
        }
        return codes.filter(String::isNotBlank).map { ClassOption(it, byId[it] ?: it) }.sortedBy { it.code }
    }

    fun enrollmentByClass(year: String = schoolYearForData()): Map<String, Int> =
        classOptionsWithEnrollments(year).associate { it.code to inscriptionsForClass(it.code, year).size }

    private fun inscriptionBelongsToClass(inscriptionNomSalle: String, codeSalle: String): Boolean {
        if (inscriptionNomSalle.trim().isBlank()) return false
        return resolveClassCode(inscriptionNomSalle) == resolveClassCode(codeSalle)
    }

    /**
     * Empty name parts are skipped. With none at all, the matricule stands in as the name.
     */
    private fun fullNameFrom(obj: JsonObject, matricule: String): String =
        listOf(field(obj, "nom"), field(obj, "postnom"), field(obj, "prenom"))
            .filter { it.isNotBlank() }.joinToString(" ").ifBlank { matricule }

    /** Élève lu depuis un payload ; null s'il est illisible ou sans matricule. */
    private fun parseStudent(payload: String): Student? = runCatching {
        val obj = json.decodeFromString<JsonObject>(payload)
        Student(
            matricule = field(obj, "matricule"),
            nom = field(obj, "nom"),
            postnom = field(obj, "postnom"),
            prenom = field(obj, "prenom"),
            classe = field(obj, "nomSalle", "classe", "codeClasse"),
            annee = field(obj, "annee"),
            photo = field(obj, "photo", "photo_url", "image", "avatar").takeIf { it.isNotBlank() },
            sexe = field(obj, "sexe", "genre"),
            dateNaissance = field(obj, "date_naissance", "dateNaissance", "naissance"),
            lieuNaissance = field(obj, "lieu_naissance", "lieuNaissance"),
            adresse = field(obj, "adresse", "address"),
            nomParent = field(obj, "nom_parent", "parent", "tuteur"),
            telephoneParent = field(obj, "telephone_parent", "tel_parent", "phone_parent"),
        )
    }.getOrNull()?.takeIf { it.matricule.isNotBlank() }

    /**
     * Students are read from the database on each call, not from the row cache.
     */
    fun students(): List<Student> =
        queries.selectEntities("eleve", sync.dataContext).executeAsList().mapNotNull { parseStudent(it.payload) }

}
