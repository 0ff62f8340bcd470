/*
 * Reads entity rows stored as JSON payloads for the current sync data context, caches them per
 * entity, and turns them into the school views the app shows: years and periods, classes and
 * rosters, teaching slots and grades, rankings, finance, discipline, library loans and timetables.
 * Most reads go through rows(), whose cache is cleared whenever the sync revision or data context
 * changes, and the inscription-by-class index and the student-name map are cleared with it. For
 * payments, presence, notes and discipline, queued local operations are merged over the downloaded
 * rows, and a local note or presence replaces the downloaded row with the same natural key. Writes
 * do not touch the database here: each one builds a JSON payload and passes it to sync.enqueue
 * with a record id built from its fields. The file-level tables and functions after the class
 * provide the overlay entity set, id fields, natural keys, number formatting and weekday
 * normalization.
 */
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
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonPrimitive

/**
 * Every write in this class is a JSON payload passed to sync.enqueue. Reads either go through the
 * snapshot cache or query queries directly. Both are always scoped by sync.dataContext.
 */
class DataRepository(
    private val db: EduManageDatabase,
    private val sync: SyncEngine,
    private val prefs: AppPreferences,
) {
    /**
     * Taken once from db. Every selectEntities and countEntities call below passes
     * sync.dataContext, so only rows of the current context are seen.
     */
    private val queries: EduManageQueries = db.eduManageQueries
    /**
     * One Json instance serves two jobs: decoding stored payloads into JsonObject, and encoding
     * queued payloads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Cache des lignes désérialisées par entité (invalidé à chaque changement de révision ou de contexte)
    private val rowsCache = LinkedHashMap<String, List<JsonObject>>()
    /**
     * Starts at -1, so the first refreshCacheContext call finds a mismatch (unless the sync
     * revision is itself -1) and records the current revision and context.
     */
    private var rowsCacheRevision = -1L
    /**
     * Together with rowsCacheRevision, this identifies the sync snapshot that rowsCache and the
     * derived caches were built from.
     */
    private var rowsCacheContext: String? = null

    // Index inscription par classe (résolu nomSalle → code)
    private var inscriptionByClassCache: Map<String, List<JsonObject>>? = null

    // Nom complet par matricule.
    private var studentNamesCache: Map<String, String>? = null

    /**
     * Runs the block on Dispatchers.Default and suspends until it returns. Callers can use it to
     * move the synchronous queries and JSON parsing of this class off their own thread.
     */
    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.Default) { block() }

    /**
     * Called only from refreshCacheContext when the snapshot changes. This means the class index
     * and the name map are rebuilt from the same rows that rowsCache now holds.
     */
    private fun invalidateDerivedCaches() {
        inscriptionByClassCache = null
        studentNamesCache = null
    }

    /**
     * Only plain spaces are removed before lowercasing. For example, "2023 - 2024" and "2023-2024"
     * both become "2023-2024".
     */
    private fun normYear(value: String): String = value.trim().replace(" ", "").lowercase()

    /**
     * Both sides are trimmed and compared ignoring case, so " t01 " matches "T01".
     */
    private fun matriculeMatches(stored: String, expected: String): Boolean =
        stored.trim().equals(expected.trim(), ignoreCase = true)

    /**
     * Année réellement couverte par les données : l'année active si elle est renseignée,
     * sinon l'année la plus fréquente parmi les inscriptions.
     */
    fun operationalYear(): String {
        // The first school year flagged active wins when its trimmed name is non-blank. Years
        // rebuilt from inscriptions in schoolYears() are never flagged active, so without an
        // annees_scolaires table this step always falls through.
        schoolYears().firstOrNull { it.active }?.annee?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        // Fallback: the most frequent trimmed year among inscription rows. Ties go to the greater
        // string, because thenBy key makes it the maximum. For example, five rows for "2023-2024"
        // and five for "2024-2025" give "2024-2025". With no inscription years the result is "".
        return rows("inscription")
            .map { field(it, "annee").trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            ?.key
            .orEmpty()
    }

    /**
     * The saved preference is used only when it exactly equals the trimmed name of a known school
     * year. A stale or mistyped selection is ignored instead of producing empty screens.
     */
    fun schoolYearForData(): String {
        prefs.selectedSchoolYear?.trim().orEmpty().takeIf { saved ->
            saved.isNotBlank() && schoolYears().any { it.annee?.trim() == saved }
        }?.let { return it }
        // Each fallback applies only when the previous result is blank. Since displayYear itself
        // falls back to activeYear, the chain ends on the saved preference as-is only when every
        // computed year is empty.
        return operationalYear().ifBlank { activeYear().trim() }.ifBlank { displayYear().trim() }
    }

    /**
     * Returns "" when no period has etat "1". incidents treats "" as "no period filter".
     */
    fun activePeriodCode(): String = activePeriod()?.code?.trim().orEmpty()

    /**
     * Takes the same monitor as rows() and inscriptionByClass(). The JVM monitor is reentrant, so
     * calling it while already holding the lock does not block.
     */
    private fun refreshCacheContext() {
        synchronized(rowsCache) {
            val revision = sync.state.value.revision
            val context = sync.dataContext
            // A change in either the revision or the data context drops every cached entity list
            // and the derived caches together, so no mix of old and new snapshots survives.
            if (revision != rowsCacheRevision || context != rowsCacheContext) {
                rowsCache.clear()
                rowsCacheRevision = revision
                rowsCacheContext = context
                invalidateDerivedCaches()
            }
        }
    }

    /**
     * The cache is checked against the current snapshot before the lookup. getOrPut then loads an
     * entity at most once per snapshot. The lock is held across loadRows, so concurrent callers
     * wait for the first load instead of loading again.
     */
    private fun rows(entity: String): List<JsonObject> = synchronized(rowsCache) {
        refreshCacheContext()
        rowsCache.getOrPut(entity) { loadRows(entity) }
    }

    /**
     * Payloads that fail to decode as a JSON object are dropped silently, so one corrupt row does
     * not hide the rest of the entity.
     */
    private fun loadRows(entity: String): List<JsonObject> {
        val stored = queries.selectEntities(entity, sync.dataContext).executeAsList().mapNotNull { row ->
            runCatching { json.decodeFromString<JsonObject>(row.payload) }.getOrNull()
        }
        // Only the entities in OVERLAY_ENTITIES get queued local operations merged in. Queued
        // writes to other entities, such as attribution, appear only after they are downloaded.
        return if (entity in OVERLAY_ENTITIES) withLocalOperations(entity, stored) else stored
    }

    /**
     * Saisies de la file (INSERT) ajoutées aux lignes téléchargées, marquées de leur opération et
     * de leur statut. Une saisie confirmée disparaît dès que sa ligne serveur est téléchargée, et
     * une saisie remplace la ligne téléchargée de même clé naturelle (notes, présences).
     */
    private fun withLocalOperations(entity: String, stored: List<JsonObject>): List<JsonObject> {
        // getValue cannot fail here, because this is only reached for OVERLAY_ENTITIES, and each
        // of those has a DEFAULT_ID entry.
        val idField = sync.idFieldOf(entity) ?: DEFAULT_ID.getValue(entity)
        val storedIds = stored.map { field(it, idField) }.toSet()
        // Returning null from mapNotNull drops the operation. A confirmed operation is dropped
        // once its server_id is among the downloaded ids, so the same record is not shown twice.
        // Pending or failed operations stay visible.
        val local = sync.overlayOperations(entity).mapNotNull { op ->
            if (op.statut == "confirmed" && op.server_id in storedIds) return@mapNotNull null
            // Operations whose payload cannot be read from the queue are skipped.
            val payload = sync.payloadOf(op) ?: return@mapNotNull null
            // Each local row is tagged with its local operation id and queue status.
            // isLocalPending reads the status tag, and rescaleCotes strips both tags before
            // re-enqueueing.
            JsonObject(payload + mapOf(LOCAL_OP to JsonPrimitive(op.local_id), LOCAL_STATUS to JsonPrimitive(op.statut)))
        }
        // Payments and discipline have no natural key, so their local rows are simply appended
        // after the downloaded ones.
        val naturalKey = NATURAL_KEY[entity] ?: return stored + local
        // Blank keys are ignored, so a local row missing any key field never hides a downloaded
        // row.
        val localKeys = local.map { naturalKey(it) }.filter { it.isNotBlank() }.toSet()
        // For example, a queued note with key "12|7|P1" removes the downloaded note with the same
        // idinscription, IdAttrib and CodPeriode. Local rows always come last in the result.
        return stored.filter { naturalKey(it) !in localKeys } + local
    }

    /** Lignes d'une entité, saisies locales comprises. */
    fun rowsFor(entity: String): List<JsonObject> = rows(entity)

    /** Ligne issue d'une saisie de cet appareil que l'établissement n'a pas encore confirmée. */
    fun isLocalPending(row: JsonObject): Boolean = field(row, LOCAL_STATUS).let { it.isNotBlank() && it != "confirmed" }

    /** Premier champ renseigné parmi les clés possibles (voir [field]). */
    fun text(obj: JsonObject, vararg keys: String): String = field(obj, *keys)

    /** Premier champ renseigné parmi les clés possibles. */
    private fun field(obj: JsonObject, vararg keys: String): String {
        // Keys are tried in order. A key that is absent, a non-primitive value (jsonPrimitive
        // throws and runCatching swallows it), a blank value, or the literal text "null" (which is
        // also the content of a JSON null) moves on to the next key.
        for (key in keys) {
            val element = obj[key] ?: continue
            val value = runCatching { element.jsonPrimitive.content }.getOrNull()
            if (!value.isNullOrBlank() && value != "null") return value
        }
        // Returns "" when no key holds a usable value, so callers test isBlank rather than null.
        return ""
    }

    /**
     * Blank or non-integer text such as "12.5" reads as 0. Callers treat 0 as "no id".
     */
    private fun intField(obj: JsonObject, key: String): Int = field(obj, key).toIntOrNull() ?: 0

    private fun normKey(value: String): String = value.trim().lowercase()

    /**
     * A blank target year accepts every row. A row without an annee never matches a non-blank
     * target. Otherwise the comparison is on normYear forms, so spacing and case differences still
     * match.
     */
    private fun yearMatches(obj: JsonObject, year: String): Boolean {
        if (year.trim().isBlank()) return true
        val value = field(obj, "annee").trim()
        if (value.isBlank()) return false
        return normYear(value) == normYear(year)
    }

    /** Inscriptions indexées par code de classe, mises en cache. */
    private fun inscriptionByClass(): Map<String, List<JsonObject>> = synchronized(rowsCache) {
        // Built once per snapshot under the rowsCache lock. The cache is refreshed first, so a
        // stale index from an earlier snapshot has already been cleared.
        refreshCacheContext()
        inscriptionByClassCache?.let { return it }
        // The index is kept only if no sync changed the rows while it was built.
        val revision = rowsCacheRevision
        val context = rowsCacheContext
        // inscription_eleve is read only when inscription has no rows at all, not when a given
        // class is missing from it.
        val rows = rows("inscription").ifEmpty { rows("inscription_eleve") }
        rows.mapNotNull { row ->
            val key = field(row, "nomSalle").trim()
            if (key.isBlank()) return@mapNotNull null
            // Labels are turned into codes through the salle table, and unknown values are kept as
            // they are. This way rows naming the same room by label or by code land under one key.
            val code = resolveClassCode(key)
            if (code.isBlank()) null else code to row
        }.groupBy({ it.first }, { it.second }).also {
            // Either way, the freshly built map is returned to this caller.
            if (rowsCacheRevision == revision && rowsCacheContext == context) inscriptionByClassCache = it
        }
    }

    /**
     * students() queries the database directly rather than going through rowsCache. The map built
     * from it is still cleared on every snapshot change. Keys are trimmed matricules, and a later
     * duplicate overwrites an earlier one.
     */
    private fun studentNames(): Map<String, String> = synchronized(rowsCache) {
        refreshCacheContext()
        studentNamesCache?.let { return it }
        students().associate { it.matricule.trim() to it.fullName }.also {
            studentNamesCache = it
        }
    }

    /** Libellé par code de salle, et code par libellé normalisé. */
    private fun salleMaps(): Pair<Map<String, String>, Map<String, String>> {
        // Rebuilt from the cached salle rows on every call. When two rooms share a normalized
        // name, the later one wins in byName.
        val salles = rows("salle")
        // The label falls back to the code when nomSalle is blank, so byCode always holds a
        // non-blank label for a non-blank code.
        val byCode = salles.associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        val byName = salles.associate { normKey(field(it, "nomSalle")) to field(it, "codeSalle") }
        return byCode to byName
    }

    /**
     * A ref that is already a known code is returned unchanged. A known label, matched
     * case-insensitively after trimming, gives its codeSalle. Any other ref comes back trimmed but
     * otherwise unchanged, so callers still get a usable key.
     */
    private fun resolveClassCode(classRef: String): String {
        val ref = classRef.trim()
        if (ref.isBlank()) return ""
        val (byId, byName) = salleMaps()
        if (ref in byId) return ref
        return byName[normKey(ref)] ?: ref
    }

    /**
     * Returns an empty list when the class reference is blank, or when no year can be determined
     * even after falling back to schoolYearForData().
     */
    private fun inscriptionsForClass(classRef: String, year: String): List<JsonObject> {
        val code = resolveClassCode(classRef)
        if (code.isBlank()) return emptyList()
        val targetYear = year.trim().ifBlank { schoolYearForData() }
        if (targetYear.isBlank()) return emptyList()
        val (byId, _) = salleMaps()
        val label = byId[code].orEmpty()
        val byClass = inscriptionByClass()
        // The candidates are the index entries for the resolved code. Each one must match the year
        // and name this class by code, by label, or through inscriptionBelongsToClass.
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
        // For teachers the classes come from their attributions and are not checked for
        // enrollments. A teacher with no attributions falls back to the classes that have
        // inscriptions for the year. Every other role gets that enrollment-based list directly.
        val byId = salleMaps().first
        val codes = if (prefs.userRole == "teacher") {
            teacherAttributions(year).map { it.third }.distinct().ifEmpty {
                inscriptionByClass().keys.filter { inscriptionsForClass(it, year).isNotEmpty() }
            }
        } else {
            inscriptionByClass().keys.filter { inscriptionsForClass(it, year).isNotEmpty() }
        }
        // Blank codes are removed, a code without a salle label is shown as itself, and the
        // options are sorted by code.
        return codes.filter(String::isNotBlank).map { ClassOption(it, byId[it] ?: it) }.sortedBy { it.code }
    }

    /**
     * Each class is looked up again through inscriptionsForClass, so a count uses the same year
     * and class matching as the option list.
     */
    fun enrollmentByClass(year: String = schoolYearForData()): Map<String, Int> =
        classOptionsWithEnrollments(year).associate { it.code to inscriptionsForClass(it.code, year).size }

    private fun inscriptionBelongsToClass(inscriptionNomSalle: String, codeSalle: String): Boolean {
        // A blank name never belongs to a class. Otherwise both sides are resolved through the
        // salle table, so a label and its code compare equal.
        if (inscriptionNomSalle.trim().isBlank()) return false
        return resolveClassCode(inscriptionNomSalle) == resolveClassCode(codeSalle)
    }

    /**
     * Joins the non-blank nom, postnom and prenom with single spaces. For example, "", "Ilunga",
     * "Marie" gives "Ilunga Marie". When all three are blank the matricule is used.
     */
    private fun fullNameFrom(obj: JsonObject, matricule: String): String =
        listOf(field(obj, "nom"), field(obj, "postnom"), field(obj, "prenom"))
            .filter { it.isNotBlank() }.joinToString(" ").ifBlank { matricule }

    /** Élève lu depuis un payload ; null s'il est illisible ou sans matricule. */
    private fun parseStudent(payload: String): Student? = runCatching {
        // Any decoding error is caught by runCatching. A record without a matricule is also
        // rejected, so every Student returned has a non-blank matricule.
        val obj = json.decodeFromString<JsonObject>(payload)
        Student(
            matricule = field(obj, "matricule"),
            nom = field(obj, "nom"),
            postnom = field(obj, "postnom"),
            prenom = field(obj, "prenom"),
            salle = field(obj, "nomSalle", "classe", "codeClasse"),
            annee = field(obj, "annee"),
            photo = field(obj, "photo", "photo_url", "image", "avatar").takeIf { it.isNotBlank() },
            sexe = field(obj, "sexe", "genre"),
            dateNaissance = field(obj, "date_naissance", "dateNaissance", "naissance"),
            lieuNaissance = field(obj, "lieu_naissance", "lieuNaissance"),
            adresse = field(obj, "adresse", "address"),
            parentNom = field(obj, "nom_parent", "parent", "tuteur"),
            parentTelephone = field(obj, "telephone_parent", "tel_parent", "phone_parent"),
        )
    }.getOrNull()?.takeIf { it.matricule.isNotBlank() }

    /**
     * Reads eleve straight from the database on every call, with no caching and no local overlay.
     * Records that cannot be parsed are skipped.
     */
    fun students(): List<Student> =
        queries.selectEntities("eleve", sync.dataContext).executeAsList().mapNotNull { parseStudent(it.payload) }

    // ---------------------------------------------------------------- Élèves
    fun studentsOfClass(salle: String, year: String = schoolYearForData()): List<Student> {
        // Indexed by trimmed matricule. If two records share a matricule, the later one wins.
        val all = students().associateBy { it.matricule.trim() }
        // The roster comes from the inscriptions of the class and year. A matching eleve record is
        // preferred, and the inscription row is only used to build a Student when none exists.
        // Duplicates by matricule are removed, and the result is sorted by lowercase full name.
        return inscriptionsForClass(salle, year)
            .mapNotNull { row ->
                val matricule = field(row, "matricule").trim()
                // Inscriptions without a matricule are dropped, since neither the lookup nor the
                // rebuilt Student could be keyed.
                if (matricule.isBlank()) return@mapNotNull null
                // Élève inconnu localement : on le reconstruit depuis la ligne d'inscription.
                all[matricule] ?: Student(
                    matricule = matricule,
                    nom = field(row, "nom"),
                    postnom = field(row, "postnom"),
                    prenom = field(row, "prenom"),
                    salle = field(row, "nomSalle"),
                    annee = field(row, "annee"),
                    photo = field(row, "photo", "photo_url", "image", "avatar").ifBlank { null },
                    sexe = field(row, "sexe", "genre"),
                    dateNaissance = field(row, "date_naissance", "dateNaissance", "naissance"),
                    lieuNaissance = field(row, "lieu_naissance", "lieuNaissance"),
                    adresse = field(row, "adresse", "address"),
                    parentNom = field(row, "nom_parent", "parent", "tuteur"),
                    parentTelephone = field(row, "telephone_parent", "tel_parent", "phone_parent")
                ).takeIf { it.fullName.isNotBlank() || matricule.isNotBlank() }
            }
            .distinctBy { it.matricule }
            .sortedBy { it.fullName.lowercase() }
    }

    // ---------------------------------------------------------------- Matricules par année
    private fun matriculesForYear(year: String): Set<String> =
        rows("inscription")
            .filter { row -> yearMatches(row, year.trim().ifBlank { schoolYearForData() }) }
            .map { row -> field(row, "matricule").trim() }
            .filter { it.isNotBlank() }
            .toSet()

    fun studentsForYear(year: String): List<Student> {
        // With a blank year, every stored student is returned in database order.
        if (year.isBlank()) return students()
        val matricules = matriculesForYear(year)
        // When no inscription carries the year, students are filtered on their own annee, and
        // students with no annee are kept. This result is not sorted.
        if (matricules.isEmpty()) return students().filter { student ->
            student.annee.trim() == year.trim() || student.annee.isBlank()
        }
        // Only students present in eleve are returned. Enrolled matricules without an eleve record
        // are silently missing, and entitiesNeedingRepair checks for exactly that gap.
        return students().filter { it.matricule in matricules }.sortedBy { it.matricule }
    }

    // ---------------------------------------------------------------- Classes
    fun classes(year: String = displayYear()): List<String> =
        classOptions(year).map { it.label }

    /**
     * Unlike classOptionsWithEnrollments, the non-teacher path uses noteClassCodes. That reads
     * inscription_eleve first and keeps raw nomSalle values without resolving labels to codes.
     */
    fun classOptions(year: String = schoolYearForData()): List<ClassOption> {
        val (salleNames, _) = salleMaps()
        val codes = when {
            prefs.userRole == "teacher" -> teacherAttributions(year).map { it.third }.distinct()
                .ifEmpty { noteClassCodes(year) }
            else -> noteClassCodes(year)
        }
        return codes
            .filter { it.isNotBlank() }
            .map { code -> ClassOption(code = code, label = salleNames[code] ?: code) }
            .distinctBy { it.code }
            .sortedBy { it.code }
    }

    /** Codes de salle encodés pour l'année — via inscription_eleve puis fallback inscription. */
    private fun noteClassCodes(year: String): List<String> {
        // Note the opposite preference from inscriptionByClass: here inscription is read only when
        // inscription_eleve is empty. The values are the raw, trimmed nomSalle strings.
        val rows = rows("inscription_eleve").ifEmpty { rows("inscription") }
        return rows
            .filter { yearMatches(it, year) }
            .map { row -> field(row, "nomSalle").trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Counts distinct matricules enrolled in the year, whether or not each has an eleve record.
     */
    fun studentCount(year: String = schoolYearForData()): Long =
        matriculesForYear(year).size.toLong()

    // ---------------------------------------------------------------- Enseignants / attributions
    fun teachersForYear(year: String = schoolYearForData()): List<TeacherProfile> {
        // A blank year falls back to the data year. If that is also blank, no attribution is
        // filtered out.
        val yearValue = year.trim().ifBlank { schoolYearForData() }
        val courses = rows("cours")
        val courseNames = courses.associate { field(it, "codeCours") to field(it, "nomCours", "cours") }
        val salles = rows("salle")
        val salleNames = salles.associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        // Attribution years are compared as exact strings here, not through normYear. Attributions
        // without a year count for every year.
        val attributions = rows("attribution").filter { row ->
            val rowYear = field(row, "annee")
            yearValue.isBlank() || rowYear.isBlank() || rowYear == yearValue
        }
        // Attributions are grouped by trimmed matricule and attached to the teacher with the same
        // trimmed matricule.
        val attributionsByTeacher = attributions.groupBy { field(it, "matricule").trim() }

        // Teacher rows with neither a matricule nor a name are skipped. After mapping, duplicates
        // are merged by matricule (or by full name when the matricule is blank), the first row is
        // kept, and the list is sorted by full name.
        return rows("enseignant").mapNotNull { row ->
            val matricule = field(row, "matricule").trim()
            val nom = field(row, "nom")
            val postnom = field(row, "postnom")
            val prenom = field(row, "prenom")
            val combinedName = listOf(nom, postnom, prenom).filter { it.isNotBlank() }.joinToString(" ")
            if (matricule.isBlank() && combinedName.isBlank()) return@mapNotNull null
            val rowAttributions = attributionsByTeacher[matricule].orEmpty()
            // The class name comes from the salle label. Otherwise it is the attribution's own
            // nomSalle or codeSalle. Blank names and repeats are removed, and the names are sorted
            // alphabetically.
            val classes = rowAttributions.map { attr ->
                salleNames[field(attr, "codeSalle")] ?: field(attr, "nomSalle", "codeSalle")
            }.filter { it.isNotBlank() }.distinct().sorted()
            // The course name comes from the cours table, or falls back to the raw code.
            val courses = rowAttributions.map { attr ->
                val code = field(attr, "codeCours")
                courseNames[code] ?: code
            }.filter { it.isNotBlank() }.distinct().sorted()

            TeacherProfile(
                matricule = matricule,
                nom = nom,
                postnom = postnom,
                prenom = prenom,
                sexe = field(row, "sexe", "genre"),
                email = field(row, "email", "mail"),
                telephone = field(row, "telephone", "phone", "tel"),
                adresse = field(row, "adresse", "address"),
                grade = field(row, "grade", "fonction", "titre"),
                photo = field(row, "photo", "photo_url", "image", "avatar").ifBlank { null },
                classes = classes,
                courses = courses
            )
        }.distinctBy { it.matricule.ifBlank { it.fullName } }
            .sortedBy { it.fullName }
    }

    // ---------------------------------------------------------------- Pointage
    /**
     * Met en file de synchronisation une ligne de présence par marque.
     * Un statut inconnu est enregistré comme PRESENT.
     */
    fun savePresences(
        date: String,
        heure: String,
        marks: List<PresenceMark>,
        periodCode: String = "",
        sessionIndex: Int = 1,
        year: String = schoolYearForData(),
        locked: Boolean = false,
    ) {
        // The class written with each presence comes from the student's eleve record. An unknown
        // matricule gets no classe or nomSalle fields.
        val studentsByMatricule = students().associateBy { it.matricule.trim() }
        marks.forEach { mark ->
            val rawStatus = mark.statut.trim().uppercase().ifBlank { "PRESENT" }
            val status = when (rawStatus) {
                "MALADE", "EXCLUSION", "ABSENT_NJ", "PRESENT", "RETARD_NJ" -> rawStatus
                else -> "PRESENT"
            }
            val salle = studentsByMatricule[mark.matricule.trim()]?.salle ?: ""
            // Several fields repeat the same value under different spellings. NATURAL_KEY for
            // presence reads the first non-blank of dateJour, date_jour and date_presence together
            // with matricule.
            val payload = buildJsonObject {
                put("matricule", mark.matricule)
                put("dateJour", date)
                put("date_jour", date)
                put("date_presence", date)
                put("heureArrivee", heure)
                put("heure_arrivee", heure)
                // mention is 1 only for PRESENT. kpis and attendanceForStudent count mention "0"
                // as an absence, so late, sick and excluded students count as absent there.
                put("mention", if (status == "PRESENT") 1 else 0)
                put("statut", status)
                // The period fields are written only when a period code is given. Otherwise the id
                // below uses "na" in place of the period.
                if (periodCode.isNotBlank()) {
                    put("periode", periodCode)
                    put("periode_id", periodCode)
                    put("periode_active_id", periodCode)
                }
                put("session_appel", sessionIndex)
                put("mode_pointage", "mobile")
                put("verrouille", if (locked) 1 else 0)
                // A reason is kept only for non-present statuses, and only when it is non-blank.
                if (status != "PRESENT" && mark.motif.isNotBlank()) {
                    put("motif_absence", mark.motif)
                    put("motif", mark.motif)
                }
                if (salle.isNotBlank()) {
                    put("classe", salle)
                    put("nomSalle", salle)
                }
                if (year.isNotBlank()) {
                    put("annee_scolaire", year)
                    put("annee_scolaire_id", year)
                    put("annee", year)
                    put("annee_active_id", year)
                }
            }
            // Identifiant stable par élève, date, session et période.
            val id = "pres-${mark.matricule}-$date-$sessionIndex-${periodCode.ifBlank { "na" }}"
            // Saving the same student, date, session and period again produces the same record id.
            // For example, session 2 without a period gives "pres-M1-<date>-2-na".
            sync.enqueue("INSERT", "presence", id, json.encodeToString(JsonObject.serializer(), payload))
        }
    }

    /**
     * Unlike schoolYearForData, the saved selection is used as-is, without checking it against the
     * known school years. Only a missing or blank selection falls back to activeYear.
     */
    fun displayYear(): String =
        prefs.selectedSchoolYear?.trim()?.takeIf { it.isNotBlank() } ?: activeYear()

    /** Same as [displayYear] (active year when none is selected). */
    fun currentYear(): String = displayYear()

    /**
     * Courses with a blank code are dropped, and the list is sorted by code. A blank name is kept
     * as "".
     */
    fun courses(): List<Course> =
        rows("cours").map { Course(field(it, "codeCours"), field(it, "nomCours")) }
            .filter { it.codeCours.isNotBlank() }.sortedBy { it.codeCours }

    /**
     * A period is active only when its etat is exactly "1". Periods with a blank code are dropped.
     * The order is the order of the cached rows, and callers such as periodGroupContains sort it
     * themselves.
     */
    fun periods(onlyActive: Boolean = false): List<Period> = rows("periode").map {
        Period(field(it, "CodPeriode"), field(it, "NomPeriode"), field(it, "etat") == "1")
    }
        .filter { it.code.isNotBlank() }
        .let { list -> if (onlyActive) list.filter { it.active } else list }

    /**
     * Returns the first active period in row order, or null when none is flagged.
     */
    fun activePeriod(): Period? = periods().firstOrNull { it.active }

    /**
     * When annees_scolaires has usable rows, a year is active exactly when its statut equals
     * "active" ignoring case. Rows without an annee are dropped.
     */
    fun schoolYears(): List<SchoolYear> {
        val fromTable = rows("annees_scolaires")
            .map {
                val status = field(it, "statut")
                SchoolYear(
                    annee = field(it, "annee"),
                    statut = status,
                    active = status.equals("active", ignoreCase = true)
                )
            }
            .filter { it.annee.isNotBlank() }
        // Sorted as strings, newest first for names like "2024-2025".
        if (fromTable.isNotEmpty()) return fromTable.sortedByDescending { it.annee }

        // Fallback: the distinct inscription years, newest first. Each one is marked "archive" and
        // inactive, so callers looking for an active year find none here.
        val fromInscriptions = rows("inscription")
            .map { field(it, "annee") }
            .filter { it.isNotBlank() }
            .distinct()
            .sortedDescending()
        return fromInscriptions.map { SchoolYear(it, "archive", false) }
    }

    /**
     * Active school year for data loads. Prefer a year flagged active that actually has
     * inscriptions; otherwise fall back to the year with the most inscription rows.
     */
    fun activeYear(): String {
        // A year flagged active is kept only if some inscription matches it after normYear.
        // Otherwise the most frequent inscription year wins, with ties going to the greater
        // string. With no inscription years at all, the flagged year is returned even without
        // inscriptions, or "" when there is none.
        val fromFlags = schoolYears().firstOrNull { it.active }?.annee?.trim().orEmpty()
        if (fromFlags.isNotBlank() && rows("inscription").any { yearMatches(it, fromFlags) }) {
            return fromFlags
        }
        val byInscription = rows("inscription")
            .map { field(it, "annee").trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
        return byInscription.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key ?: fromFlags
    }

    /** Entities to re-sync when the cached data looks incomplete for [year]. */
    fun entitiesNeedingRepair(year: String = schoolYearForData()): List<String> {
        // The checks run in order and the first one that fires decides the list. An empty list
        // means the cached data looks complete.
        val resolved = year.trim().ifBlank { schoolYearForData() }
        val enrolled = matriculesForYear(resolved)
        // Inscriptions exist but none is for the resolved year. This refetches everything that
        // defines years, enrollments and classes.
        if (enrolled.isEmpty() && rows("inscription").isNotEmpty() && resolved.isNotBlank()) {
            return listOf("annees_scolaires", "inscription", "inscription_eleve", "eleve", "salle", "attribution")
        }
        // Some enrolled matricules have no eleve record. For example, 30 enrolled and 27 cached
        // triggers a student refetch.
        if (enrolled.isNotEmpty()) {
            val cached = students().count { it.matricule.trim() in enrolled }
            if (cached < enrolled.size) {
                return listOf("eleve", "inscription", "inscription_eleve")
            }
        }
        val slots = teachingSlots(resolved)
        // Attribution rows exist, yet no teaching slot could be built for the year.
        if (slots.isEmpty() && rows("attribution").isNotEmpty()) {
            return listOf("annees_scolaires", "attribution", "periode", "salle", "cours")
        }
        if (prefs.userRole == "teacher") {
            val matricule = prefs.matricule?.trim().orEmpty()
            if (matricule.isNotBlank()) {
                val attributions = rows("attribution")
                // When a teacher's matricule matches no attribution, an empty list is returned.
                // The cached attributions belong to other teachers, and a refetch is not requested
                // for that.
                if (attributions.isNotEmpty() &&
                    attributions.none { matriculeMatches(field(it, "matricule"), matricule) }
                ) {
                    return emptyList()
                }
                if (slots.isEmpty() && attributions.isNotEmpty()) {
                    return listOf("annees_scolaires", "attribution", "periode")
                }
            }
        }
        return emptyList()
    }

    /** Sorted class codes for a school year. */
    fun noteClasses(year: String): List<String> =
        noteClassCodes(year).sorted()

    /**
     * The slot's own year is used. A slot without one falls back to the data year.
     */
    fun rosterForSlot(slot: TeachingSlot): List<RosterEntry> {
        val year = slot.annee.trim().ifBlank { schoolYearForData() }
        return rosterForNotes(slot.codeSalle, year)
    }

    /**
     * Students enrolled in a class for a year. Names come from the cached student names
     * when available, else from the inscription row.
     */
    fun rosterForNotes(codeSalle: String, year: String): List<RosterEntry> {
        // Each entry needs a non-zero idinscription and a matricule. The name comes from the eleve
        // record when one exists. Entries are unique by idinscription and sorted by it.
        val names = studentNames()
        return inscriptionsForClass(codeSalle, year).mapNotNull { obj ->
            val idinscription = intField(obj, "idinscription")
            val matricule = field(obj, "matricule").trim()
            if (idinscription == 0 || matricule.isBlank()) return@mapNotNull null
            val name = names[matricule] ?: fullNameFrom(obj, matricule)
            RosterEntry(idinscription, matricule, name)
        }.distinctBy { it.idinscription }.sortedBy { it.idinscription }
    }

    /**
     * Course, class and matricule are compared as exact strings, with no trimming. A blank user
     * matricule accepts any teacher's attribution. Returns 0 when nothing matches or the matching
     * IdAttrib does not parse.
     */
    fun resolveIdAttrib(codeCours: String, codeSalle: String, year: String): Int {
        val matricule = prefs.matricule.orEmpty()
        return rows("attribution").firstOrNull {
            field(it, "codeCours") == codeCours &&
                field(it, "codeSalle") == codeSalle &&
                (matricule.isBlank() || field(it, "matricule") == matricule) &&
                yearMatches(it, year)
        }?.let { intField(it, "IdAttrib") } ?: 0
    }

    /** Teacher attributions as (IdAttrib, codeCours, codeSalle). */
    fun teacherAttributions(year: String): List<Triple<Int, String, String>> {
        // Without a user matricule, no attribution is returned.
        val matricule = prefs.matricule?.trim().orEmpty()
        if (matricule.isBlank()) return emptyList()
        val all = rows("attribution")
            .filter { matriculeMatches(field(it, "matricule"), matricule) }
        // First choice: the teacher's attributions for the requested (or data) year.
        val resolved = year.trim().ifBlank { schoolYearForData() }
        val inYear = all.filter { yearMatches(it, resolved) }
        // If that year has none: when it is the active year, every attribution of the teacher is
        // used; otherwise the attributions of the active year are used. For example, asking for an
        // old year with nothing recorded returns the active year's attributions.
        val useYear = inYear.ifEmpty {
            if (resolved == activeYear()) all else all.filter { yearMatches(it, activeYear()) }
        }
        // Last resort: every attribution of the teacher regardless of year, so a teacher with any
        // attribution always gets some rows.
        val rows = useYear.ifEmpty { all }
        return rows.map { Triple(intField(it, "IdAttrib"), field(it, "codeCours"), field(it, "codeSalle")) }
    }

    /**
     * Slots come from three sources in order: the teacher's own attributions, then all
     * attributions of the year, then every course paired with every class code of the year.
     */
    fun teachingSlots(year: String): List<TeachingSlot> {
        val courseNames = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val roomNames = rows("salle").associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }

        // A teacher with no attributions at all falls through to the school-wide sources below.
        if (prefs.userRole == "teacher") {
            val fromAttributions = teacherAttributions(year).mapNotNull { (id, codeCours, codeSalle) ->
                val annee = rows("attribution").firstOrNull { intField(it, "IdAttrib") == id }
                    ?.let { field(it, "annee") }.orEmpty().ifBlank { year }
                slotFor(courseNames, roomNames, year, id, codeCours, codeSalle, annee)
            }.distinctBy { it.idAttrib }.sortedWith(compareBy({ it.nomSalle }, { it.nomCours }))
            if (fromAttributions.isNotEmpty()) return fromAttributions
        }

        // With a blank year, every attribution row is used.
        val attributionRows = rows("attribution").filter {
            year.isBlank() || yearMatches(it, year.trim().ifBlank { schoolYearForData() })
        }
        if (attributionRows.isNotEmpty()) {
            return attributionRows.mapNotNull { obj ->
                val id = intField(obj, "IdAttrib")
                val codeCours = field(obj, "codeCours")
                val codeSalle = field(obj, "codeSalle")
                val annee = field(obj, "annee").ifBlank { year }
                slotFor(courseNames, roomNames, year, id, codeCours, codeSalle, annee)
            }.distinctBy { it.idAttrib }.sortedWith(compareBy({ it.nomSalle }, { it.nomCours }))
        }

        // No attributions cached — pair every course with each class code of the year.
        val codeSalles = noteClassCodes(year)
        // Every slot here has idAttrib 0, and existingNoteMarks treats 0 as matching notes of any
        // attribution.
        return courseNames.keys.flatMap { codeCours ->
            codeSalles.mapNotNull { codeSalle ->
                slotFor(courseNames, roomNames, year, 0, codeCours, codeSalle, year)
            }
        }.sortedWith(compareBy({ it.nomSalle }, { it.nomCours }))
    }

    /** Builds a teaching slot from an attribution; null when the class or course code is blank. */
    private fun slotFor(
        courseNames: Map<String, String>,
        roomNames: Map<String, String>,
        defaultYear: String,
        idAttrib: Int,
        codeCours: String,
        codeSalle: String,
        annee: String
    ): TeachingSlot? {
        // Returns null for a blank class or course code, so incomplete attributions never become
        // slots.
        if (codeSalle.isBlank() || codeCours.isBlank()) return null
        // The lookup is by id alone, across attribution rows of every year.
        val attribution = rows("attribution").firstOrNull { intField(it, "IdAttrib") == idAttrib }
        // A missing, non-numeric, zero or negative ponderation falls back to 10.0. For example,
        // "0" and "abc" both give 10.0.
        val ponderation = attribution?.let { field(it, "ponderation").toDoubleOrNull()?.takeIf { p -> p > 0.0 } } ?: 10.0
        // Without a matching attribution, etat is 0, which maxCoteForSlot and maxPointsForClass
        // treat as "the exam counts".
        val etat = if (attribution != null) intField(attribution, "etat") else 0
        // Year precedence: the given annee, then the attribution's own annee, then the default
        // year.
        val slotYear = annee.ifBlank { attribution?.let { field(it, "annee") } ?: "" }.ifBlank { defaultYear }
        return TeachingSlot(
            idAttrib, codeCours, courseNames[codeCours] ?: codeCours,
            codeSalle, roomNames[codeSalle] ?: codeSalle,
            slotYear, ponderation, etat
        )
    }

    // ===== Cotes / Notes (prof) =====
    fun noteClassSummaries(year: String = schoolYearForData()): List<NoteClassSummary> {
        val effectiveYear = year.trim().ifBlank { schoolYearForData() }
        // Only the code-to-label map is taken from the pair.
        val (salleNames) = salleMaps()
        // One summary per class code. It holds how many slots the class has and how many
        // inscriptions match the slot year.
        return teachingSlots(effectiveYear).groupBy { it.codeSalle }.map { (code, slots) ->
            val annee = slots.firstOrNull()?.annee?.takeIf { it.isNotBlank() } ?: effectiveYear
            NoteClassSummary(
                ClassOption(code, salleNames[code] ?: slots.first().nomSalle),
                slots.size,
                inscriptionsForClass(code, annee).size
            )
        }.sortedBy { it.classe.code }
    }

    /**
     * For each slot of the class, this gives how many roster students already have a note for the
     * period, the roster size, and the maximum mark for that period.
     */
    fun noteCoursesForClass(codeSalle: String, year: String, periodCode: String): List<NoteCourseSummary> =
        teachingSlots(year).filter { it.codeSalle == codeSalle }.map { slot ->
            val roster = rosterForSlot(slot)
            // Only notes whose idinscription is in this slot's roster are counted.
            val count = existingNoteMarks(slot.idAttrib, periodCode, roster.map { it.idinscription }.toSet()).size
            NoteCourseSummary(slot, count, roster.size, maxCoteForSlot(slot, periodCode))
        }.sortedBy { it.slot.nomCours }

    fun teachingGroups(year: String = displayYear()): List<ClassTeachingGroup> =
        noteClassSummaries(year).map { summary ->
            val classe = summary.classe
            // teachingSlots is called again for every class summary, with the year as given rather
            // than the blank-resolved one.
            val slots = teachingSlots(year).filter { it.codeSalle == summary.classe.code }.sortedBy { it.nomCours }
            ClassTeachingGroup(classe, slots, summary.studentCount)
        }

    /** (notes saisies, effectif) pour un cours et une période. */
    fun noteProgress(slot: TeachingSlot, periodCode: String): Pair<Int, Int> {
        // Returns (0, 0) for an empty roster without reading the notes.
        val roster = rosterForSlot(slot)
        if (roster.isEmpty()) return 0 to 0
        return existingNoteMarks(slot.idAttrib, periodCode, roster.map { it.idinscription }.toSet()).size to roster.size
    }

    /** Exam periods (codes starting with "E") count double, and none at all when etat is 1. */
    fun maxCoteForSlot(slot: TeachingSlot, periodCode: String): Double {
        // With ponderation 10: period "P1" gives 10, "E1" gives 20, and "E1" with etat 1 gives 0.
        val exam = periodCode.startsWith("E", ignoreCase = true)
        if (exam && slot.etat == 1) return 0.0
        if (exam) return slot.ponderation * 2
        return slot.ponderation
    }

    /** Notes already recorded per idinscription; an idAttrib of 0 matches every attribution. */
    fun existingNoteMarks(idAttrib: Int, codePeriode: String, inscriptionIds: Set<Int>): Map<Int, Double> =
        rows("notes").filter {
            // The period must match exactly and the inscription must be in the given set.
            // Duplicate inscriptions keep the last row, and since local rows come last, a queued
            // note wins. A non-numeric cote reads as 0.0.
            field(it, "CodPeriode") == codePeriode &&
                intField(it, "idinscription") in inscriptionIds &&
                (idAttrib == 0 || intField(it, "IdAttrib") == idAttrib)
        }.associate { intField(it, "idinscription") to (field(it, "cote").toDoubleOrNull() ?: 0.0) }

    fun saveNotes(
        idAttrib: Int,
        codePeriode: String,
        date: String,
        marks: List<NoteMark>,
        year: String = schoolYearForData()
    ) {
        // The year is written with each note and also forms part of its record id.
        val effectiveYear = year.trim().ifBlank { schoolYearForData() }
        // Inscriptions of every year, keyed by idinscription. They are used only to copy the
        // student's matricule and class into the payload.
        val inscriptions = rows("inscription").associateBy { intField(it, "idinscription") }
        for (mark in marks) {
            val obj = buildJsonObject {
                put("idinscription", mark.idinscription)
                put("IdAttrib", idAttrib)
                put("CodPeriode", codePeriode)
                put("periode_id", codePeriode)
                put("periode_active_id", codePeriode)
                put("cote", mark.cote)
                put("dateEvaluation", date)
                inscriptions[mark.idinscription]?.let { ins ->
                    field(ins, "matricule").takeIf { it.isNotBlank() }?.let { put("matricule", it) }
                    field(ins, "nomSalle").takeIf { it.isNotBlank() }?.let { classe ->
                        put("classe", classe)
                        put("nomSalle", classe)
                    }
                }
                if (effectiveYear.isNotBlank()) {
                    put("annee_scolaire", effectiveYear)
                    put("annee_scolaire_id", effectiveYear)
                    put("annee_active_id", effectiveYear)
                    put("annee", effectiveYear)
                }
            }
            // For example, idinscription 12, IdAttrib 7, period "P1" and a blank year give
            // "note-12-7-P1-na". Saving the same mark again reuses that id.
            sync.enqueue(
                "INSERT", "notes",
                "note-${mark.idinscription}-$idAttrib-$codePeriode-${effectiveYear.ifBlank { "na" }}",
                json.encodeToString(JsonObject.serializer(), obj)
            )
        }
    }

    // ===== Student repo =====
    fun searchStudents(query: String): List<Student> {
        // A blank query returns the first 50 students in database order. Otherwise a match is a
        // substring of the lowercase full name or matricule, still capped at 50.
        val q = query.trim().lowercase()
        val all = students()
        if (q.isBlank()) return all.take(50)
        return all.filter { it.fullName.lowercase().contains(q) || it.matricule.lowercase().contains(q) }.take(50)
    }

    /**
     * An exact match is tried first. After that, a trimmed, case-insensitive match is tried, so
     * "t01" still finds "T01".
     */
    fun findStudent(matricule: String): Student? {
        val query = matricule.trim()
        if (query.isBlank()) return null
        val all = students()
        return all.firstOrNull { it.matricule == matricule }
            ?: all.firstOrNull { it.matricule.trim().equals(query, ignoreCase = true) }
    }

    // ===== Paiements =====
    fun payments(matricule: String): List<Payment> =
        rows("paiements")
            .filter { field(it, "matricule") == matricule }
            .map {
                // A non-numeric amount reads as 0.0. Rows match only on the exact matricule, and
                // the list is sorted by the date text, newest first.
                Payment(
                    field(it, "montant_paye").toDoubleOrNull() ?: 0.0,
                    field(it, "devise"),
                    field(it, "type_frais"),
                    field(it, "trimestre"),
                    field(it, "date_paiement"),
                    field(it, "methode_paiement"),
                    field(it, "statut")
                )
            }
            .sortedByDescending { it.date }

    /** Per-currency totals paid; a year keeps only its payments and those with no year. */
    fun paymentsTotals(matricule: String, year: String = ""): Map<String, Double> =
        rows("paiements")
            .filter { field(it, "matricule") == matricule }
            .filter { year.isBlank() || field(it, "annee_scolaire").trim().let { a -> a.isBlank() || a == year } }
            .groupBy { field(it, "devise").ifBlank { "FC" } }
            .mapValues { (_, list) -> list.sumOf { field(it, "montant_paye").toDoubleOrNull() ?: 0.0 } }

    /**
     * Collects the idinscription of every inscription of the student across all years. Each note
     * found for them is turned into a course, period and mark entry.
     */
    fun notesForStudent(matricule: String): List<StudentNote> {
        val registrations = rows("inscription")
            .filter { field(it, "matricule") == matricule }
            .map { intField(it, "idinscription") }
            .toSet()
        // A student with no inscription has no notes to show.
        if (registrations.isEmpty()) return emptyList()

        val coursesByCode = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val periodsByCode = rows("periode").associate { field(it, "CodPeriode") to field(it, "NomPeriode") }
        // Links each attribution id to its course code, because notes reference attributions, not
        // courses.
        val courseByAttribution = rows("attribution").associate { intField(it, "IdAttrib") to field(it, "codeCours") }

        return rows("notes")
            .filter { intField(it, "idinscription") in registrations }
            .map { row ->
                val courseCode = courseByAttribution[intField(row, "IdAttrib")].orEmpty()
                // The course name falls back to the raw code, or to "Cours" when the code is blank
                // too. The period name falls back to its code. Results are sorted by the period
                // label text.
                StudentNote(
                    cours = coursesByCode[courseCode] ?: courseCode.ifBlank { "Cours" },
                    periode = periodsByCode[field(row, "CodPeriode")] ?: field(row, "CodPeriode"),
                    cote = field(row, "cote").toDoubleOrNull() ?: 0.0,
                    date = field(row, "dateEvaluation")
                )
            }
            .sortedBy { it.periode }
    }

    /* ---- PALMARÈS & CLASSEMENTS ---- */

    /** Fait correspondre l'id inscription -> matricule, pour une année scolaire donnée. */
    private fun inscriptionIdToMatricule(year: String): Map<Int, String> =
        rows("inscription").filter { yearMatches(it, year) }.mapNotNull { row ->
            val id = intField(row, "idinscription")
            val mat = field(row, "matricule").trim()
            // Non-positive ids and blank matricules are dropped, and a repeated id keeps the last
            // matricule.
            if (id > 0 && mat.isNotBlank()) id to mat else null
        }.toMap()

    /**
     * Gathers every numeric cote of the year's inscriptions, across all periods and courses, by
     * student. Unlike existingNoteMarks, a non-numeric cote is skipped here rather than read as
     * 0.0.
     */
    private fun gradeIndexByMatricule(year: String): Map<String, List<Double>> {
        val idToMat = inscriptionIdToMatricule(year)
        return rows("notes").mapNotNull { row ->
            val mat = idToMat[intField(row, "idinscription")] ?: return@mapNotNull null
            val grade = field(row, "cote").toDoubleOrNull() ?: return@mapNotNull null
            mat to grade
        }.groupBy({ it.first }, { it.second })
    }

    /**
     * The class average pools every note of every student, so students with more notes weigh more.
     * For example, A with 10 and 20 and B with 4 give (10+20+4)/3 ≈ 11.33.
     */
    fun bulletinClassSummaries(year: String = schoolYearForData()): List<BulletinClassSummary> {
        val index = gradeIndexByMatricule(year)
        return classOptionsWithEnrollments(year).map { option ->
            val students = studentsOfClass(option.code, year)
            val grades = students.flatMap { index[it.matricule].orEmpty() }
            BulletinClassSummary(
                classe = option,
                studentCount = students.size,
                evaluatedCount = students.count { index[it.matricule].orEmpty().isNotEmpty() },
                classAverage = grades.takeIf { it.isNotEmpty() }?.average()
            )
        }
    }

    /**
     * Average and note count per student of the class. Students without notes get a null average
     * rather than 0.
     */
    fun bulletinStudentsForClass(salle: String, year: String = schoolYearForData()): List<BulletinStudentSummary> {
        val index = gradeIndexByMatricule(year)
        return studentsOfClass(salle, year).map { student ->
            val grades = index[student.matricule].orEmpty()
            BulletinStudentSummary(student = student, noteCount = grades.size, average = grades.takeIf { it.isNotEmpty() }?.average())
        }.sortedBy { it.student.fullName.lowercase() }
    }

    /**
     * The index keys are trimmed matricules, so the argument must match that form exactly.
     */
    fun studentGradeAverage(matricule: String, year: String = schoolYearForData()): Double? {
        val grades = gradeIndexByMatricule(year)[matricule].orEmpty()
        return grades.takeIf { it.isNotEmpty() }?.average()
    }

    /**
     * A blank period keeps every note. Otherwise a note counts when its CodPeriode equals the
     * code, or falls in the named group (Sem1, Sem2, Général).
     */
    private fun gradesByMatriculeForPeriod(year: String, periodCode: String): Map<String, List<Double>> {
        val idToMat = inscriptionIdToMatricule(year)
        val p = periodCode.trim()
        return rows("notes")
            .filter { row -> p.isBlank() || field(row, "CodPeriode") == p || periodGroupContains(p, field(row, "CodPeriode")) }
            .mapNotNull { row ->
                val mat = idToMat[intField(row, "idinscription")] ?: return@mapNotNull null
                val grade = field(row, "cote").toDoubleOrNull() ?: return@mapNotNull null
                mat to grade
            }
            .groupBy({ it.first }, { it.second })
    }

    /** Vraie si un code de période appartient au groupe (Semestre 1/2 ou Général). */
    private fun periodGroupContains(group: String, code: String): Boolean {
        // Periods are split into regular ones and exam ones (codes starting with E) and sorted as
        // strings. With P1–P4 and E1–E2, Sem1 is P1, P2, E1; Sem2 is P3, P4, E2; Général is all
        // six. Sorting is lexicographic, so "P10" sorts before "P2". Any other group name matches
        // nothing.
        val all = periods().map { it.code }
        val reg = all.filterNot { it.startsWith("E", true) }.sorted()
        val ev = all.filter { it.startsWith("E", true) }.sorted()
        val s1 = reg.take(2) + ev.take(1)
        val s2 = reg.drop(2).take(2) + ev.drop(1).take(1)
        val general = reg + ev
        return when (group) {
            "Sem1" -> code in s1
            "Sem2" -> code in s2
            "Général", "General" -> code in general
            else -> false
        }
    }

    /** Classement d'une classe : moyenne générale triée, période optionnelle (vide = année). */
    fun classRanking(codeSalle: String, year: String = schoolYearForData(), periodCode: String = ""): List<RankedStudent> {
        val index = gradesByMatriculeForPeriod(year, periodCode)
        val p = periodCode.trim()
        // With a blank period, every period code is used. With a group name, only that group's
        // codes are used. A plain code such as "P1" matches no group, so the list is empty.
        val codes = periods().map { it.code }.distinct().filter { p.isBlank() || periodGroupContains(p, it) }
        // For a blank period or a group, the maximum is summed over its periods. For a plain code,
        // only that period's maximum is used. Example: three courses of weight 10 and the group
        // Sem1 (P1, P2, E1) give 30 + 30 + 60 = 120.
        val maxPoints = if (p.isBlank() || codes.isNotEmpty()) {
            codes.sumOf { maxPointsForClass(codeSalle, year, it) }
        } else {
            maxPointsForClass(codeSalle, year, periodCode)
        }
        // Students without notes in scope are left out. The percentage is the sum of notes over
        // the maximum times 100, and is null when the maximum is 0. Ranking is by percentage (or
        // by average when there is none), and ranks follow list order, so ties get consecutive
        // ranks.
        return studentsOfClass(codeSalle, year)
            .mapNotNull { student ->
                val grades = index[student.matricule].orEmpty()
                if (grades.isEmpty()) null else RankedStudent(
                    rank = 0,
                    matricule = student.matricule,
                    fullName = student.fullName,
                    average = grades.average(),
                    noteCount = grades.size,
                    percentage = if (maxPoints > 0) grades.sum() / maxPoints * 100.0 else null
                )
            }
            .sortedByDescending { it.percentage ?: it.average }
            .mapIndexed { i, s -> s.copy(rank = i + 1) }
    }

    /** Classements de toutes les classes de l'école. */
    fun schoolRankings(year: String = schoolYearForData(), periodCode: String = ""): List<ClassRanking> =
        classOptionsWithEnrollments(year).map { opt ->
            ClassRanking(opt, classRanking(opt.code, year, periodCode))
        }.filter { it.students.isNotEmpty() }

    /** Palmarès : les meilleurs élèves de chaque classe. */
    fun palmaresTop(year: String = schoolYearForData(), periodCode: String = "", limitPerClass: Int = 3): List<ClassRanking> =
        schoolRankings(year, periodCode).map { it.copy(students = it.students.take(limitPerClass)) }
            .filter { it.students.isNotEmpty() }

    /** Statistiques globales de l'école pour une période (évaluation). */
    fun schoolEvaluationStats(year: String = schoolYearForData(), periodCode: String = ""): SchoolEvalStats {
        // The school average pools the notes of the year's students. Class averages come from each
        // class roster, and classes without any note are omitted.
        val index = gradesByMatriculeForPeriod(year, periodCode)
        val classes = classOptionsWithEnrollments(year)
        val students = studentsForYear(year)
        val gradedCount = students.count { index[it.matricule].orEmpty().isNotEmpty() }
        val allGrades = students.flatMap { index[it.matricule].orEmpty() }
        val byClass = classes.mapNotNull { opt ->
            val grades = studentsOfClass(opt.code, year).flatMap { index[it.matricule].orEmpty() }
            if (grades.isEmpty()) null else opt to grades.average()
        }
        return SchoolEvalStats(
            year = year,
            classCount = classes.size,
            studentCount = students.size,
            evaluatedStudents = gradedCount,
            schoolAverage = allGrades.takeIf { it.isNotEmpty() }?.average(),
            classAverages = byClass
        )
    }

    /** Pondération des cours pour une année scolaire. */
    fun ponderationRows(year: String): List<PonderationRow> {
        // One row per teaching slot of the year, giving the normal and exam maximums and the
        // number of notes recorded for the slot's attribution.
        val slots = teachingSlots(year)
        inscriptionIdToMatricule(year)
        // Counts notes per IdAttrib across every year and period.
        val notesByAttrib = rows("notes")
            .groupBy { intField(it, "IdAttrib") }
            .mapValues { it.value.size }
        return slots.map { slot ->
            val maxAnnual = if (slot.etat == 1) 0.0 else (slot.ponderation * 2).toDouble()
            PonderationRow(
                slot = slot,
                maxNormal = slot.ponderation,
                maxExam = maxAnnual,
                evaluationCount = notesByAttrib[slot.idAttrib] ?: 0,
            )
        }.sortedWith(compareBy({ it.slot.nomSalle }, { it.slot.nomCours }))
    }

    /** Pondérations regroupées par classe (codeSalle / nomSalle). */
    fun ponderationRowsByClass(year: String = schoolYearForData()): List<Pair<ClassOption, List<PonderationRow>>> {
        // Rows are grouped by class code. The label comes from salle, then from the slot's room
        // name, then from the code. Classes are sorted by code and rows by course name.
        val salleNames = salleMaps().first
        return ponderationRows(year)
            .groupBy { it.slot.codeSalle }
            .map { (codeSalle, classRows) ->
                val nom = salleNames[codeSalle]
                    ?: classRows.first().slot.nomSalle.ifBlank { codeSalle }
                ClassOption(codeSalle, nom) to classRows.sortedBy { it.slot.nomCours }
            }
            .sortedBy { it.first.code }
    }

    fun savePonderation(
        slot: TeachingSlot,
        ponderation: Int,
        excludeExam: Boolean,
        year: String = schoolYearForData(),
    ) {
        val anneeScolaire = year.trim().ifBlank { schoolYearForData() }
        val payload = buildJsonObject {
            // IdAttrib is sent only for a known attribution, and the operation becomes UPDATE
            // instead of INSERT.
            if (slot.idAttrib > 0) put("IdAttrib", slot.idAttrib)
            put("codeCours", slot.codeCours)
            put("codeSalle", slot.codeSalle)
            // The weight is clamped to 1..100. For example, 150 is stored as 100 and 0 as 1.
            put("ponderation", ponderation.coerceIn(1, 100))
            // etat 1 means the course is excluded from the exam, which makes maxCoteForSlot return
            // 0 for exam periods.
            put("etat", if (excludeExam) 1 else 0)
            put("annee", anneeScolaire)
            prefs.matricule?.trim()?.takeIf { it.isNotBlank() }?.let { put("matricule", it) }
        }
        // Class, course and year form the record id. enqueueAttribution builds the same id from
        // schoolYearForData, so a change saved here and one saved there for the data year share an
        // id.
        val recordId = "attrib-${slot.codeSalle}-${slot.codeCours}-$anneeScolaire"
        sync.enqueue(if (slot.idAttrib > 0) "UPDATE" else "INSERT", "attribution", recordId, json.encodeToString(JsonObject.serializer(), payload))
    }

    /** Cote maximale d'un cours dans une classe, pour l'année des données. */
    fun setPonderationMax(codeCours: String, codeSalle: String, max: Double) =
        enqueueAttribution(codeCours, codeSalle) { put("ponderation", max) }

    /** État (`etat`) d'un cours dans une classe, pour l'année des données. */
    fun setCoursActif(codeCours: String, codeSalle: String, actif: Int) =
        enqueueAttribution(codeCours, codeSalle) { put("etat", actif) }

    /** Modifie l'attribution du cours dans la classe ; même clé que [savePonderation]. */
    private fun enqueueAttribution(codeCours: String, codeSalle: String, change: JsonObjectBuilder.() -> Unit): String {
        // The year is always the data year. No year parameter exists.
        val year = schoolYearForData()
        // Finds the existing attribution by exact course and class code and a normalized year
        // match. 0 means none, which leads to an INSERT.
        val idAttrib = rows("attribution").firstOrNull {
            field(it, "codeCours") == codeCours && field(it, "codeSalle") == codeSalle && yearMatches(it, year)
        }?.let { intField(it, "IdAttrib") } ?: 0
        val payload = buildJsonObject {
            if (idAttrib > 0) put("IdAttrib", idAttrib)
            put("codeCours", codeCours)
            put("codeSalle", codeSalle)
            put("annee", year)
            // The change is applied last, so it can override any of the base fields above.
            change()
        }
        // JsonObject.toString gives its JSON text, so the payload matches what json.encodeToString
        // produces elsewhere. The enqueue result is returned to the caller.
        return sync.enqueue(if (idAttrib > 0) "UPDATE" else "INSERT", "attribution", "attrib-$codeSalle-$codeCours-$year", payload.toString())
    }

    /**
     * Ramène les cotes déjà saisies d'un cours d'une classe de [oldMax] à [newMax] (cote × newMax /
     * oldMax, au centième) et renvoie leur nombre.
     */
    fun rescaleCotes(codeCours: String, codeSalle: String, oldMax: Double, newMax: Double): Int {
        // Nothing is rescaled for a non-positive old maximum, which would divide by zero, or for
        // an unchanged maximum. Both cases return 0.
        if (oldMax <= 0.0 || oldMax == newMax) return 0
        val year = schoolYearForData()
        // Every attribution id for the course, class and data year. Notes are matched to the
        // course only through these ids.
        val attributions = rows("attribution")
            .filter { field(it, "codeCours") == codeCours && field(it, "codeSalle") == codeSalle && yearMatches(it, year) }
            .map { intField(it, "IdAttrib") }.toSet()
        var count = 0
        // rows("notes") includes queued local notes, so marks not yet sent are rescaled too.
        for (note in rows("notes").filter { intField(it, "IdAttrib") in attributions }) {
            // Notes without a numeric cote are left unchanged and are not counted.
            val cote = field(note, "cote").toDoubleOrNull() ?: continue
            // The local tags are removed before the row is queued again. For example, cote 7 with
            // oldMax 10 and newMax 20 becomes 7 × 20 / 10 = 14 before roundToCents.
            val payload = JsonObject(note - LOCAL_OP - LOCAL_STATUS + ("cote" to JsonPrimitive(roundToCents(cote * newMax / oldMax))))
            // The record id is the note's natural key "idinscription|IdAttrib|CodPeriode". It is
            // "" when one of those parts is blank.
            sync.enqueue("UPDATE", "notes", NATURAL_KEY.getValue("notes")(this, note), payload.toString())
            count++
        }
        return count
    }

    // Exam periods (codes starting with "E") count twice the weight, except for courses excluded from the exam.
    private fun maxPointsForClass(codeSalle: String, year: String, periodCode: String): Double {
        val exam = periodCode.trim().startsWith("E", ignoreCase = true)
        // Slots are matched by exact class code, or by any code that resolves to the same room
        // through the salle table.
        val slots = teachingSlots(year).filter { it.codeSalle == codeSalle || inscriptionBelongsToClass(it.codeSalle, codeSalle) }
        // Example: slots weighing 10, 10 and 20, where the 20 has etat 1. An exam period gives 20
        // + 20 + 0 = 40, and a regular period gives 40.
        return slots.sumOf { slot ->
            when {
                exam && slot.etat == 1 -> 0.0
                exam -> (slot.ponderation * 2).toDouble()
                else -> slot.ponderation.toDouble()
            }
        }
    }

    fun teacherPortalStats(year: String = schoolYearForData()): TeacherPortalStats {
        val matricule = prefs.matricule?.trim().orEmpty()
        // A user without a matricule gets empty stats. Otherwise the slots come from
        // teachingSlots, which is scoped to the teacher only when the role is "teacher".
        val slots = if (matricule.isBlank()) emptyList() else teachingSlots(year)
        val slotIds = slots.map { it.idAttrib }.toSet()
        inscriptionIdToMatricule(year)
        // Counts every note tied to one of the slots' attribution ids, across all periods.
        val teacherNotes = rows("notes").filter { intField(it, "IdAttrib") in slotIds }
        val grades = teacherNotes.mapNotNull { field(it, "cote").toDoubleOrNull() }
        val classes = slots.map { it.codeSalle }.distinct()
        // Student counts are summed per class, so a student enrolled in two of these classes
        // counts twice.
        val students = classes.sumOf { code -> studentsOfClass(code, year).size }
        return TeacherPortalStats(
            totalEvaluations = teacherNotes.size,
            courseCount = slots.size,
            studentCount = students,
            averageGrade = grades.takeIf { it.isNotEmpty() }?.average(),
        )
    }

    /**
     * The class comes from the student's eleve record. The notes come from the year's inscriptions
     * keyed by trimmed matricule.
     */
    fun studentPortalStats(matricule: String, year: String = schoolYearForData()): StudentPortalStats {
        val student = findStudent(matricule)
        val gradeIndex = gradeIndexByMatricule(year)
        val myGrades = gradeIndex[matricule].orEmpty()
        return StudentPortalStats(
            totalEvaluations = myGrades.size,
            averageGrade = myGrades.takeIf { it.isNotEmpty() }?.average(),
            className = student?.salle.orEmpty(),
            year = year,
        )
    }

    fun kpis(year: String = schoolYearForData()): Kpis {
        val students = studentsForYear(year)
        // With a blank year, every salle row counts as a class. Otherwise the count is the
        // distinct class values among the year's inscriptions.
        val classCount = if (year.isBlank()) rows("salle").size else noteClasses(year).size
        // The year is taken from annee_scolaire or annee. Presence rows without a year are counted
        // in every year.
        val presences = rows("presence").filter { row ->
            val y = field(row, "annee_scolaire", "annee").trim()
            year.isBlank() || y.isBlank() || y == year.trim()
        }
        // An absence is mention "0" or the word "absent" in any case. Any other value counts as
        // present.
        val absences = presences.count { p ->
            field(p, "mention") == "0" || field(p, "mention").equals("absent", true)
        }
        // For example, 40 rows with 6 absences give (40 − 6) × 100 / 40 = 85.0. With no rows the
        // rate is null rather than 0.
        val presenceRate = if (presences.isEmpty()) null
        else (presences.size - absences) * 100.0 / presences.size
        // Unlike presences, a discipline or payment row without annee_scolaire is excluded once a
        // year is given.
        val disciplineCount = rows("discipline").count { row ->
            year.isBlank() || field(row, "annee_scolaire").trim() == year.trim()
        }
        val paymentsList = rows("paiements").filter { row ->
            year.isBlank() || field(row, "annee_scolaire").trim() == year.trim()
        }
        // Payments without a currency are summed under "FC".
        val byDevise = paymentsList
            .groupBy { field(it, "devise").ifBlank { "FC" } }
            .mapValues { (_, list) -> list.sumOf { field(it, "montant_paye").toDoubleOrNull() ?: 0.0 } }
        // The teacher count is a database count for the data context and does not depend on the
        // year.
        return Kpis(
            eleves = students.size.toLong(),
            enseignants = queries.countEntities("enseignant", sync.dataContext).executeAsOne(),
            classes = classCount,
            incidents = disciplineCount.toLong(),
            paiementsParDevise = byDevise,
            tauxPresence = presenceRate,
        )
    }

    fun financeOverview(year: String = schoolYearForData()): FinanceOverview {
        val trimmedYear = year.trim()
        // Used only to show the student's name beside each payment. An unknown matricule is shown
        // as itself.
        val studentsById = studentsForYear(trimmedYear).associateBy { it.matricule }
        val paymentRows = rows("paiements").filter { row ->
            trimmedYear.isBlank() || field(row, "annee_scolaire").trim() == trimmedYear
        }
        // The 40 most recent payments, ordered by the date text. The totals below still use every
        // filtered row.
        val payments = paymentRows.sortedByDescending { field(it, "date_paiement") }.take(40).map { p ->
            val mat = field(p, "matricule")
            PaymentWithStudent(
                matricule = mat,
                studentName = studentsById[mat]?.fullName ?: mat,
                payment = Payment(
                    montant = field(p, "montant_paye").toDoubleOrNull() ?: 0.0,
                    devise = field(p, "devise").ifBlank { "FC" },
                    typeFrais = field(p, "type_frais"),
                    trimestre = field(p, "trimestre"),
                    date = field(p, "date_paiement"),
                    methode = field(p, "methode_paiement"),
                    statut = field(p, "statut"),
                ),
            )
        }
        // Paid totals per currency. A missing currency counts as "FC".
        val paidByDevise = paymentRows.groupBy { field(it, "devise").ifBlank { "FC" } }
            .mapValues { it.value.sumOf { p -> field(p, "montant_paye").toDoubleOrNull() ?: 0.0 } }

        // Active fees of the year, plus fees without a year.
        val fees = fees().filter { fee ->
            trimmedYear.isBlank() || fee.annee.isBlank() || fee.annee.trim() == trimmedYear
        }
        // Expected totals add each fee's amount once, not once per student. A missing currency
        // counts as "USD", unlike payments, which default to "FC".
        val expectedByDevise = fees.groupBy { it.devise.ifBlank { "USD" } }
            .mapValues { it.value.sumOf { f -> f.montant.toDouble() } }

        // studentsForYear is evaluated again here for the enrolled count.
        return FinanceOverview(
            year = trimmedYear,
            totalsByDevise = paidByDevise,
            expectedByDevise = expectedByDevise,
            paymentCount = paymentRows.size,
            enrolledStudents = studentsForYear(trimmedYear).size,
            recentPayments = payments,
        )
    }

    /** Frais actifs (table `frais`). */
    fun fees(): List<Fee> = rows("frais")
        .filter { field(it, "is_active").let { active -> active.isBlank() || active == "1" } }
        .map {
            // The is_active filter above keeps fees marked "1" or unmarked. Here a fee without a
            // numeric id becomes id 0 and is dropped by the filter below. A non-positive ecole_id
            // becomes null, and a missing currency becomes "USD".
            Fee(
                id = intField(it, "id"),
                nom = field(it, "nom_frais"),
                montant = field(it, "montant").toDoubleOrNull() ?: 0.0,
                montantFc = field(it, "montant_fc").toDoubleOrNull() ?: 0.0,
                montantDev = field(it, "montant_dev").toDoubleOrNull() ?: 0.0,
                devise = field(it, "devise").ifBlank { "USD" },
                annee = field(it, "annee_scolaire"),
                schoolId = intField(it, "ecole_id").takeIf { id -> id > 0 },
            )
        }
        .filter { it.id != 0 }

    /** Enregistre un paiement par la file de synchronisation → table `paiements`. */
    fun savePayment(
        matricule: String,
        fee: Fee,
        montant: Double,
        methode: String,
        trimestre: String,
        date: String,
    ): String {
        // Throws IllegalArgumentException for NaN, infinite, zero or negative amounts.
        // recordPayment turns that message into its error field.
        require(montant.isFinite() && montant > 0) { "Le montant doit être supérieur à zéro." }
        // created_by is 0 when the user id is missing or not an integer.
        val acteur = prefs.userId?.toIntOrNull() ?: 0
        val row = buildJsonObject {
            fee.schoolId?.let { put("ecole_id", it) }
            put("frais_id", fee.id)
            put("matricule", matricule)
            put("montant_paye", montant)
            put("montant_fc", fee.montantFc)
            put("montant_dev", fee.montantDev)
            put("devise", fee.devise)
            if (trimestre.isNotBlank()) put("trimestre", trimestre)
            // The fee's own year is used. A fee without one is recorded under activeYear(), not
            // the selected year.
            put("annee_scolaire", fee.annee.ifBlank { activeYear() })
            put("date_paiement", date)
            put("methode_paiement", methode)
            put("statut", "valide")
            put("created_by", acteur)
        }
        // The record id joins matricule, fee id and date, so two payments of the same fee by the
        // same student on the same date share an id. The enqueue result is returned.
        return sync.enqueue("INSERT", "paiements", "pay-$matricule-${fee.id}-$date", json.encodeToString(JsonObject.serializer(), row))
    }

    /** Issue de [recordPayment] : identifiant local du paiement mis en file, ou message d'erreur. */
    data class RecordedPayment(val paymentId: String?, val error: String?)

    /** Paiement saisi par identifiant de frais (écran d'encaissement hors ligne). */
    fun recordPayment(studentMatricule: String, feeId: Int, amount: Double, method: String, date: String, term: String): RecordedPayment {
        /**
         * Only active fees with a valid id can be found. Any other id returns an error without
         * enqueueing anything.
         */
        val fee = fees().firstOrNull { it.id == feeId } ?: return RecordedPayment(null, "Frais introuvable sur cet appareil.")
        /**
         * Any exception from savePayment, including the amount check, becomes an error message
         * instead of propagating.
         */
        return runCatching { savePayment(studentMatricule, fee, amount, method, term, date) }
            .fold({ RecordedPayment(it, null) }, { RecordedPayment(null, it.message) })
    }

    fun incidents(
        year: String = schoolYearForData(),
        periodCode: String = activePeriodCode(),
    ): List<Incident> {
        val expectedYear = year.trim()
        val expectedPeriod = periodCode.trim()
        // The year comes from annee_scolaire or annee. A blank year or period skips that filter,
        // and incidents are sorted by the date text, newest first.
        return rows("discipline")
            .map { row -> toIncident(row) }
            .filter { expectedYear.isBlank() || it.annee.trim() == expectedYear }
            .filter { expectedPeriod.isBlank() || it.periode.trim() == expectedPeriod }
            .sortedByDescending { it.date }
    }

    /**
     * The period defaults to the active one, so only incidents of that period are returned unless
     * incidents is called directly with a blank period.
     */
    fun incidentsForStudent(matricule: String, year: String = schoolYearForData()): List<Incident> =
        incidents(year).filter { it.matricule == matricule }

    /** Convertit une ligne de la table `discipline` en incident. */
    private fun toIncident(row: JsonObject): Incident =
        Incident(
            reference = field(row, "reference"),
            matricule = field(row, "matricule"),
            classe = field(row, "classe"),
            type = field(row, "type_infraction"),
            gravite = intField(row, "niveau_gravite"),
            description = field(row, "description"),
            date = field(row, "date_incident"),
            statut = field(row, "statut"),
            annee = field(row, "annee_scolaire", "annee"),
            periode = field(row, "periode", "CodPeriode"),
        )

    fun enqueueIncident(matricule: String, classe: String, type: String, gravite: Int, description: String, date: String) =
        saveIncident(matricule, classe, type, gravite, description, date)

    /**
     * Every incident is filed under activeYear() and activePeriodCode(), whatever year is
     * selected. ecole_id is fixed at 1 and the status starts as "nouveau".
     */
    fun saveIncident(matricule: String, classe: String, type: String, gravite: Int, description: String, date: String) {
        val acteur = prefs.userId?.toIntOrNull() ?: 0
        val row = buildJsonObject {
            put("matricule", matricule); put("classe", classe); put("rapporteur_id", acteur)
            // The date gets a midnight time appended, so the given date must not already contain a
            // time.
            put("date_incident", "$date 00:00:00"); put("type_infraction", type)
            put("niveau_gravite", gravite); put("description", description); put("statut", "nouveau")
            put("annee_scolaire", activeYear()); put("periode", activePeriodCode()); put("ecole_id", 1); put("created_by", acteur)
        }
        // The id uses only the first 8 characters of the type, so incidents of the same student
        // and date whose types share that prefix share an id.
        sync.enqueue("INSERT", "discipline", "disc-$matricule-$date-${type.take(8)}", json.encodeToString(JsonObject.serializer(), row))
    }

    /** Catalogue de la bibliothèque (tables biblio_*). */
    fun searchBooks(query: String): List<Book> {
        val q = query.trim().lowercase()
        // Copies are grouped by the notice they belong to.
        val exemplaires = rows("biblio_exemplaire").groupBy { field(it, "expl_notice", "notice_id") }
        // A loan is open while it has no actual return date. The set holds the ids of the copies
        // on those loans.
        val lesPretsOuverts = openLoanRows().map { field(it, "pret_idexpl", "expl_id") }.toSet()
        // Each notice becomes a book with its copy count and the count of copies not on an open
        // loan. Books without a title are dropped, the search matches the lowercase title or code,
        // and at most 80 books are returned.
        return rows("biblio_notice")
            .map { n ->
                val notice = field(n, "notice_id")
                val stock = exemplaires[notice].orEmpty()
                Book(
                    id = notice,
                    titre = field(n, "tit1", "title", "titre"),
                    code = field(n, "code", "isbn"),
                    exemplaires = stock.size,
                    disponibles = stock.count { field(it, "expl_id") !in lesPretsOuverts },
                )
            }
            .filter { it.titre.isNotBlank() && (q.isBlank() || it.titre.lowercase().contains(q) || it.code.lowercase().contains(q)) }
            .take(80)
    }

    /**
     * Counts every notice in the database for the data context, regardless of any search or title
     * filter.
     */
    fun bookCount(): Long = queries.countEntities("biblio_notice", sync.dataContext).executeAsOne()

    private fun openLoanRows() = rows("biblio_pret").filter { field(it, "pret_retour_effectif", "date_retour_reel").isBlank() }

    fun loans(onlyOpen: Boolean = false, query: String = ""): List<Loan> {
        val titres = rows("biblio_notice").associate { field(it, "notice_id") to field(it, "tit1", "title", "titre") }
        // Maps each copy id to its notice id and barcode.
        val exemplaires = rows("biblio_exemplaire").associate { field(it, "expl_id") to (field(it, "expl_notice", "notice_id") to field(it, "expl_cb", "code")) }
        // Each borrower's name is the non-blank last and first names joined by a space.
        val emprunteurs = rows("biblio_empr").associate { row ->
            field(row, "id_empr") to listOf(field(row, "empr_nom"), field(row, "empr_prenom")).filter { it.isNotBlank() }.joinToString(" ")
        }

        val needle = query.trim().lowercase()
        // With onlyOpen, returned loans are dropped. The search matches the title or the borrower
        // name, and at most 80 loans are kept, newest borrowing date first.
        return rows("biblio_pret")
            .map { pret ->
                val expl = field(pret, "pret_idexpl", "expl_id")
                // An unknown copy gets blank notice and barcode. The title then becomes "Ouvrage
                // <copy id>" and the code becomes the copy id.
                val infoExpl = exemplaires[expl] ?: ("" to "")
                val rendu = field(pret, "pret_retour_effectif", "date_retour_reel")
                Loan(
                    titre = titres[infoExpl.first].orEmpty().ifBlank { "Ouvrage $expl" },
                    emprunteur = emprunteurs[field(pret, "pret_idempr", "id_empr")].orEmpty(),
                    codeExemplaire = infoExpl.second.ifBlank { expl },
                    dateEmprunt = field(pret, "pret_date", "date_pret"),
                    dateRetour = field(pret, "pret_retour", "date_retour_prevue"),
                    rendu = rendu.isNotBlank(),
                )
            }
            .filter { !(onlyOpen && it.rendu) && (needle.isBlank() || it.titre.lowercase().contains(needle) || it.emprunteur.lowercase().contains(needle)) }
            .sortedByDescending { it.dateEmprunt }
            .take(80)
    }

    /**
     * Counts the result of loans, so the count never exceeds that list's cap of 80.
     */
    fun loanCount(onlyOpen: Boolean = true): Int = loans(onlyOpen = onlyOpen).size

    /** Présences d'un élève, depuis la table `presence`. */
    fun attendanceForStudent(matricule: String): AttendanceSummary {
        // Rows match on the exact matricule. Absences use the same rule as kpis.
        val rows = rows("presence").filter { field(it, "matricule") == matricule }
        val absences = rows.filter { field(it, "mention") == "0" || field(it, "mention").equals("absent", true) }
        // The five latest non-blank absence dates, ordered by their text, newest first.
        return AttendanceSummary(
            presents = rows.size - absences.size,
            absents = absences.size,
            dernieresAbsences = absences.map { field(it, "dateJour", "date_jour") }.filter { it.isNotBlank() }.sortedDescending().take(5),
        )
    }

    // ─── Finance ──────────────────────────────────────────────────────────────

    /**
     * Per-currency balance of a student: fees due for the active year against
     * the payments made. Fees without a currency count as USD.
     */
    fun feeBalances(matricule: String): List<FeeBalance> {
        // Uses activeYear(), not the selected year.
        val year = activeYear()
        val due = fees()
            .filter { year.isBlank() || it.annee.isBlank() || it.annee == year }
            .groupBy { it.devise.ifBlank { "USD" } }
            .mapValues { (_, list) -> list.sumOf { it.montant } }
        // Payments without a year count toward the year, through paymentsTotals.
        val paid = paymentsTotals(matricule, year)
        // Every currency seen on either side appears once, sorted, with 0.0 for the missing side.
        // For example, 100 due in USD and 5000 paid in FC give (FC, 0, 5000) and (USD, 100, 0).
        return (due.keys + paid.keys).sorted().map { devise ->
            FeeBalance(devise, due[devise] ?: 0.0, paid[devise] ?: 0.0)
        }
    }

    // ─── Timetable ────────────────────────────────────────────────────────────

    /**
     * Deduplicated (course, room) pairs from `attribution` for the active year,
     * scoped to the teacher's own courses or to the student's class.
     */
    fun timetableEntries(): List<TimetableEntry> {
        val year = activeYear()
        val coursNom = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val salleNom = rows("salle").associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        val role = prefs.userRole
        val me = prefs.matricule.orEmpty()
        // Attribution years are compared as exact strings. Rows without a year are kept.
        var attributions = rows("attribution").filter {
            year.isBlank() || field(it, "annee") == year || field(it, "annee").isBlank()
        }
        // Teachers see their own attributions when a matricule is set. Students and parents see
        // those of their eleve class, compared with codeSalle or nomSalle, and nothing when the
        // class is unknown. Any other role sees every attribution.
        when (role) {
            "teacher" -> if (me.isNotBlank()) {
                attributions = attributions.filter { field(it, "matricule") == me }
            }
            "student", "parent" -> {
                val salle = findStudent(me)?.salle.orEmpty()
                attributions = if (salle.isBlank()) {
                    emptyList()
                } else {
                    attributions.filter { field(it, "codeSalle") == salle || field(it, "nomSalle") == salle }
                }
            }
        }
        // Course and room names fall back to their codes. Entries are unique per course and room
        // pair (the first kept) and sorted by room name, then course name.
        return attributions
            .map { o ->
                val codeCours = field(o, "codeCours")
                val codeSalle = field(o, "codeSalle")
                TimetableEntry(
                    codeCours,
                    coursNom[codeCours] ?: codeCours.ifBlank { "Cours" },
                    codeSalle,
                    salleNom[codeSalle] ?: field(o, "nomSalle", "codeSalle").ifBlank { codeSalle },
                    field(o, "annee").ifBlank { year },
                )
            }
            .distinctBy { "${it.codeCours}|${it.codeSalle}" }
            .sortedWith(compareBy({ it.nomSalle }, { it.nomCours }))
    }

    // ─── Weekly time slots ────────────────────────────────────────────────────

    /**
     * The weekly timetable grid. Prefers `horaire_creneaux`; falls back to the
     * legacy `horaire` table when that yields no slots.
     */
    fun timeSlots(): List<TimeSlot> {
        // The legacy table is read only when horaire_creneaux yields no slot after filtering.
        val slots = slotsFromCreneaux()
        if (slots.isNotEmpty()) return slots
        return slotsFromLegacy()
    }

    private fun slotsFromCreneaux(): List<TimeSlot> {
        val year = activeYear()
        val coursNom = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val salles = rows("salle")
        val salleCode = salles.associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        // Maps the room name to its code, so that studentClassCodes can add the code for the class
        // named in the student record.
        val salleCodeParNom = salles.associate { field(it, "nomSalle") to field(it, "codeSalle") }
        // Each teacher's name is the non-blank nom, postnom and prenom joined by spaces, keyed by
        // exact matricule.
        val profNom = rows("enseignant").associate { p ->
            field(p, "matricule") to
                listOf("nom", "postnom", "prenom").mapNotNull { k -> field(p, k).takeIf { it.isNotBlank() } }
                    .joinToString(" ")
        }
        val role = prefs.userRole
        val me = prefs.matricule.orEmpty()
        // A student's class may be matched by its name or by its room code,
        // so accept both forms.
        val classes = studentClassCodes(me, salleCodeParNom)
        // Slots are kept when etat is blank, "actif" or "0", when their year matches the active
        // year or is blank, and when the role filter below allows them.
        return rows("horaire_creneaux")
            .filter { o ->
                field(o, "etat").lowercase().let { it.isBlank() || it == "actif" || it == "0" }
            }
            .filter { year.isBlank() || field(it, "annee_scolaire", "annee").let { a -> a.isBlank() || a == year } }
            .filter { o ->
                when (role) {
                    "teacher" -> me.isBlank() || field(o, "matricule") == me
                    "student", "parent" ->
                        me.isNotBlank() && classes.isNotEmpty() &&
                            (field(o, "code_classe", "codeSalle") in classes ||
                                field(o, "nom_classe") in classes)
                    else -> true // other roles see every slot
                }
            }
            .map { o ->
                val day = normalizeJour(field(o, "jour", "ordre_jour"))
                // `nomSalle` ends up holding the room name when `code_salle` is found in `salle`,
                // and the raw code otherwise.
                val code = field(o, "code_salle")
                // Times keep their first five characters, so "08:00:00" becomes "08:00". Slots are
                // sorted by day, then slot number, then start time.
                TimeSlot(
                    jour = day.first,
                    jourOrder = day.second,
                    numero = intField(o, "numero_creneau"),
                    heureDebut = field(o, "heure_debut").take(5),
                    heureFin = field(o, "heure_fin").take(5),
                    nomCours = coursNom[field(o, "code_cours", "codeCours")] ?: field(o, "code_cours", "codeCours").ifBlank { "Cours" },
                    nomClasse = salleCode[field(o, "code_classe", "codeSalle")] ?: field(o, "code_classe", "codeSalle"),
                    nomSalle = salleCode[code] ?: code,
                    nomEnseignant = profNom[field(o, "matricule")] ?: field(o, "matricule"),
                )
            }
            .sortedWith(compareBy({ it.jourOrder }, { it.numero }, { it.heureDebut }))
    }

    /**
     * No teacher filter applies here, so teachers see every row, and `nomEnseignant` is always empty.
     */
    private fun slotsFromLegacy(): List<TimeSlot> {
        val year = activeYear()
        val role = prefs.userRole
        val me = prefs.matricule.orEmpty()
        // Match the class by name or by room code, as in the creneaux path.
        val salleCodeParNom = rows("salle").associate { field(it, "nomSalle") to field(it, "codeSalle") }
        val classes = studentClassCodes(me, salleCodeParNom)
        // Only rows with a blank etat or "0" are kept. Rows without a year pass any year.
        return rows("horaire")
            .filter { o -> field(o, "etat").let { it.isBlank() || it == "0" } }
            .filter { year.isBlank() || field(it, "annee").let { a -> a.isBlank() || a == year } }
            .filter { o ->
                when (role) {
                    "student", "parent" -> me.isNotBlank() && classes.isNotEmpty() && field(o, "classe") in classes
                    else -> true
                }
            }
            .map { o ->
                val ordre = intField(o, "ordre")
                // An ordre of 0..5 is turned into a day number 1..6. A missing ordre also reads as
                // 0, so such a row lands on Lundi instead of using its jour field.
                val dayNum = if (ordre in 0..5) (ordre + 1).toString() else field(o, "jour")
                val day = normalizeJour(dayNum)
                // For example, "08:00-09:00" gives start "08:00" and end "09:00". Text without a
                // dash keeps the whole text as the start and leaves the end empty.
                val ph = field(o, "placeheure")
                TimeSlot(
                    jour = day.first,
                    jourOrder = day.second,
                    numero = ordre,
                    heureDebut = ph.substringBefore("-").trim().take(5),
                    heureFin = ph.substringAfter("-", "").trim().take(5),
                    nomCours = field(o, "cours"),
                    nomClasse = field(o, "classe"),
                    nomSalle = field(o, "classe"),
                    nomEnseignant = "",
                )
            }
            .sortedWith(compareBy({ it.jourOrder }, { it.heureDebut }))
    }

    /**
     * Every identifier a student's class may be stored under: the class name
     * from the student record and the matching room code.
     */
    private fun studentClassCodes(matricule: String, salleCodeParNom: Map<String, String>): Set<String> {
        // Unknown or blank matricules yield no identifiers. Callers then show nothing to students
        // and parents.
        if (matricule.isBlank()) return emptySet()
        val student = findStudent(matricule) ?: return emptySet()
        val name = student.salle
        // The code is found only when the student's class text equals a room name exactly.
        val code = salleCodeParNom[student.salle]
        return listOfNotNull(name.takeIf { it.isNotBlank() }, code).filter { it.isNotBlank() }.toSet()
    }
}

/*
 * Holds lookup tables and helpers shared by the repository: presence labels, the overlay entities
 * with their id fields, natural keys built from record fields for notes and presence, and number
 * and weekday normalizers.
 */


private const val LOCAL_OP = "_op"
/**
 * withLocalOperations adds both keys to local rows, and rescaleCotes removes them before
 * re-enqueueing. The status key holds the queue status that isLocalPending reads.
 */
private const val LOCAL_STATUS = "_local"

/**
 * Maps presence codes to lowercase French display words.
 */
internal val PRESENCE_LABELS: Map<String, String> = mapOf(
    "PRESENT" to "présent",
    "ABSENT_NJ" to "absent",
    "RETARD_NJ" to "en retard",
    "MALADE" to "malade",
    "EXCLUSION" to "exclu"
)

/**
 * Only these entities get queued local rows merged into rows(). Each one also needs an entry in
 * DEFAULT_ID, and notes and presence also need one in NATURAL_KEY.
 */
internal val OVERLAY_ENTITIES: Set<String> = setOf("paiements", "presence", "notes", "discipline")

/**
 * Gives the id field name for each entity in OVERLAY_ENTITIES.
 */
internal val DEFAULT_ID: Map<String, String> = mapOf(
    "paiements" to "id",
    "presence" to "idPresence",
    "notes" to "idEvaluation",
    "discipline" to "id"
)

// Clé naturelle par entité : champs joints par "|", vide si l'un d'eux est vide
internal val NATURAL_KEY: Map<String, DataRepository.(JsonObject) -> String> = mapOf(
    "notes" to { o: JsonObject ->
        listOf(text(o, "idinscription"), text(o, "IdAttrib"), text(o, "CodPeriode"))
            .takeIf { parts -> parts.all { it.isNotBlank() } }
            ?.joinToString("|") ?: ""
    },
    "presence" to { o: JsonObject ->
        listOf(
            text(o, "matricule").trim().uppercase(),
            text(o, "dateJour", "date_jour", "date_presence").take(10)
        )
            .takeIf { parts -> parts.all { it.isNotBlank() } }
            ?.joinToString("|") ?: ""
    }
)

// Entier sans décimales, sinon tronqué à deux décimales
fun fmtNumber(v: Double): String {
    // Whole values print without a decimal point, e.g. 3.0 gives "3".
    if (v % 1.0 == 0.0) {
        return v.toLong().toString()
    }
    // Truncates toward zero rather than rounding: 2.567 becomes 256.7, then 256, then "2.56".
    return ((v * 100).toLong() / 100.0).toString()
}

// Accepte un numéro 1..6, un index 0..5 ou le début du nom du jour
fun normalizeJour(raw: String): Pair<String, Int> {
    val s = raw.trim().lowercase()
    // Six school days are listed and there is no Sunday, so numbers above 6 fall through to the
    // text matching below.
    val jours = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")
    val n = s.toIntOrNull()
    // Numbers 1..6 are tried first, e.g. "3" gives (Mercredi, 3), so the index branch below only
    // ever handles 0.
    if (n != null && n in 1..6) {
        return jours[n - 1] to n
    }
    if (n != null && n in 0..5) {
        return jours[n] to n + 1
    }
    // Otherwise matches on the first three letters, e.g. "mer" gives (Mercredi, 3); unmatched text
    // such as "7" is returned unchanged with 1.
    val idx = jours.indexOfFirst { it.lowercase().startsWith(s.take(3)) }
    // Because every name starts with the empty prefix, blank input matches the first day, Lundi. A
    // single letter picks the first day starting with it, so "m" gives Mardi while "me" gives
    // Mercredi.
    if (idx >= 0) {
        return jours[idx] to idx + 1
    }
    return (if (raw.isBlank()) "Lundi" else raw) to 1
}
