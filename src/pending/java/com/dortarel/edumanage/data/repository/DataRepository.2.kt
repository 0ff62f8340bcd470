package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DataRepository(
    private val sync: SyncEngine,
    private val prefs: AppPreferences,
    private val json: Json,
) {
    // ---------------------------------------------------------------- Élèves
    fun studentsOfClass(salle: String, year: String = schoolYearForData()): List<Student> {
        // A local record wins over the enrolment row. On duplicate trimmed matricules, the last
        // one is kept.
        val all = students().associateBy { it.matricule.trim() }
        return inscriptionsForClass(salle, year)
            .mapNotNull { row ->
                val matricule = field(row, "matricule").trim()
                // Enrolment rows without a matricule are skipped.
                if (matricule.isBlank()) return@mapNotNull null
                // Élève inconnu localement : on le reconstruit depuis la ligne d'inscription.
                all[matricule] ?: Student(
                    matricule = matricule,
                    nom = field(row, "nom"),
                    postnom = field(row, "postnom"),
                    prenom = field(row, "prenom"),
                    salle = field(row, "nomSalle"),
                    annee = field(row, "annee"),
                    photoUrl = field(row, "photo", "photo_url", "image", "avatar").ifBlank { null },
                    sexe = field(row, "sexe", "genre"),
                    dateNaissance = field(row, "date_naissance", "dateNaissance", "naissance"),
                    lieuNaissance = field(row, "lieu_naissance", "lieuNaissance"),
                    adresse = field(row, "adresse", "address"),
                    nomParent = field(row, "nom_parent", "parent", "tuteur"),
                    telParent = field(row, "telephone_parent", "tel_parent", "phone_parent")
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
        // A blank year returns every student unfiltered.
        if (year.isBlank()) return students()
        val matricules = matriculesForYear(year)
        // With no enrolment rows for the year, students are matched on their own annee instead.
        // Those with a blank annee are kept, and this path is not sorted.
        if (matricules.isEmpty()) return students().filter { student ->
            student.annee.trim() == year.trim() || student.annee.isBlank()
        }
        return students().filter { it.matricule in matricules }.sortedBy { it.matricule }
    }

    // ---------------------------------------------------------------- Classes
    fun classes(year: String = displayYear()): List<String> =
        classOptions(year).map { it.label }

    fun classOptions(year: String = schoolYearForData()): List<ClassOption> {
        val (salleNames, _) = salleMaps()
        val codes = when {
            // Teachers see only their attributed classes, or every class encoded for the year if
            // they have none.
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
        // The fallback applies only when inscription_eleve has no rows at all, not when it has
        // none for this year.
        val rows = rows("inscription_eleve").ifEmpty { rows("inscription") }
        return rows
            .filter { yearMatches(it, year) }
            .map { row -> field(row, "nomSalle").trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Distinct trimmed matricules enrolled that year; a blank year means schoolYearForData().
     */
    fun studentCount(year: String = schoolYearForData()): Long =
        matriculesForYear(year).size.toLong()

    // ---------------------------------------------------------------- Enseignants / attributions
    fun teachersForYear(year: String = schoolYearForData()): List<TeacherProfile> {
        val yearValue = year.trim().ifBlank { schoolYearForData() }
        val courses = rows("cours")
        val courseNames = courses.associate { field(it, "codeCours") to field(it, "nomCours", "cours") }
        val salles = rows("salle")
        val salleNames = salles.associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        val attributions = rows("attribution").filter { row ->
            val rowYear = field(row, "annee")
            // Attributions with no year apply to every year.
            yearValue.isBlank() || rowYear.isBlank() || rowYear == yearValue
        }
        val attributionsByTeacher = attributions.groupBy { field(it, "matricule").trim() }

        // Duplicates collapse on the matricule, or on the full name when the matricule is blank.
        // The first row wins.
        return rows("enseignant").mapNotNull { row ->
            val matricule = field(row, "matricule").trim()
            val nom = field(row, "nom")
            val postnom = field(row, "postnom")
            val prenom = field(row, "prenom")
            val combinedName = listOf(nom, postnom, prenom).filter { it.isNotBlank() }.joinToString(" ")
            if (matricule.isBlank() && combinedName.isBlank()) return@mapNotNull null
            // Teachers without a matricule pick up the attributions whose matricule is also blank.
            val rowAttributions = attributionsByTeacher[matricule].orEmpty()
            val classes = rowAttributions.map { attr ->
                salleNames[field(attr, "codeSalle")] ?: field(attr, "nomSalle", "codeSalle")
            }.filter { it.isNotBlank() }.distinct().sorted()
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
                photoUrl = field(row, "photo", "photo_url", "image", "avatar").ifBlank { null },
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
        val studentsByMatricule = students().associateBy { it.matricule.trim() }
        marks.forEach { mark ->
            val rawStatus = mark.statut.trim().uppercase().ifBlank { "PRESENT" }
            // Blank and unrecognised statuses both become PRESENT, so the payload only ever
            // carries one of these five values.
            val status = when (rawStatus) {
                "MALADE", "EXCLUSION", "ABSENT_NJ", "PRESENT", "RETARD_NJ" -> rawStatus
                else -> "PRESENT"
            }
            // A student unknown locally gets an empty class, which leaves out the classe and
            // nomSalle keys below.
            val salle = studentsByMatricule[mark.matricule.trim()]?.salle ?: ""
            // Each value goes under several key spellings. Change all spellings of a key together.
            val payload = buildJsonObject {
                put("matricule", mark.matricule)
                put("dateJour", date)
                put("date_jour", date)
                put("date_presence", date)
                put("heureArrivee", heure)
                put("heure_arrivee", heure)
                // Only PRESENT counts as 1; RETARD_NJ is stored as 0 like an absence.
                put("mention", if (status == "PRESENT") 1 else 0)
                put("statut", status)
                if (periodCode.isNotBlank()) {
                    put("periode", periodCode)
                    put("periode_id", periodCode)
                    put("periode_active_id", periodCode)
                }
                put("session_appel", sessionIndex)
                put("mode_pointage", "mobile")
                put("verrouille", if (locked) 1 else 0)
                // A reason is sent only for non-present marks; a motif on a PRESENT mark is
                // dropped.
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
            // Repeat saves for the same student, date, session and period build the same id. A
            // blank period becomes "na", so matricule A1 in session 2 with no period gives
            // "pres-A1-<date>-2-na". The id uses the matricule untrimmed, but the class lookup
            // trims it.
            sync.enqueue("INSERT", "presence", id, json.encodeToString(JsonObject.serializer(), payload))
        }
    }

}
