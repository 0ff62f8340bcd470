package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.serialization.json.JsonObject

class DataRepository(private val prefs: AppPreferences) {

    /**
     * A blank or whitespace-only selection falls through to the active year.
     */
    fun displayYear(): String =
        prefs.selectedSchoolYear?.trim()?.takeIf { it.isNotBlank() } ?: activeYear()

    /** Same as [displayYear] (active year when none is selected). */
    fun currentYear(): String = displayYear()

    fun courses(): List<Course> =
        rows("cours").map { Course(field(it, "codeCours"), field(it, "nomCours")) }
            .filter { it.codeCours.isNotBlank() }.sortedBy { it.codeCours }

    fun periods(onlyActive: Boolean = false): List<Period> = rows("periode").map {
        // A period is active only when etat is exactly "1".
        Period(field(it, "CodPeriode"), field(it, "NomPeriode"), field(it, "etat") == "1")
    }
        .filter { it.code.isNotBlank() }
        .let { list -> if (onlyActive) list.filter { it.active } else list }

    fun activePeriod(): Period? = periods().firstOrNull { it.active }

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
        // Table rows take priority; years taken from inscriptions are always marked archive and
        // never active.
        if (fromTable.isNotEmpty()) return fromTable.sortedByDescending { it.annee }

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
        val fromFlags = schoolYears().firstOrNull { it.active }?.annee?.trim().orEmpty()
        // A year flagged active is used only if at least one inscription row matches it; otherwise
        // the count below decides.
        if (fromFlags.isNotBlank() && rows("inscription").any { yearMatches(it, fromFlags) }) {
            return fromFlags
        }
        val byInscription = rows("inscription")
            .map { field(it, "annee").trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
        // Highest inscription count wins, and ties go to the greater year string: {"2022-2023":
        // 40, "2023-2024": 40} gives "2023-2024". With no inscriptions this returns the flagged
        // year, which may be blank.
        return byInscription.maxWithOrNull(compareBy({ it.value }, { it.key }))?.key ?: fromFlags
    }

    /** Entities to re-sync when the cached data looks incomplete for [year]. */
    fun entitiesNeedingRepair(year: String = schoolYearForData()): List<String> {
        val resolved = year.trim().ifBlank { schoolYearForData() }
        val enrolled = matriculesForYear(resolved)
        // Checks run from broadest to narrowest and the first hit returns; inscriptions exist but
        // none for this year, so years, enrolments, students, rooms and attributions are all
        // re-synced.
        if (enrolled.isEmpty() && rows("inscription").isNotEmpty() && resolved.isNotBlank()) {
            return listOf("annees_scolaires", "inscription", "inscription_eleve", "eleve", "salle", "attribution")
        }
        if (enrolled.isNotEmpty()) {
            val cached = students().count { it.matricule.trim() in enrolled }
            // Fewer cached students than enrolled matricules means student rows are missing.
            if (cached < enrolled.size) {
                return listOf("eleve", "inscription", "inscription_eleve")
            }
        }
        val slots = teachingSlots(resolved)
        if (slots.isEmpty() && rows("attribution").isNotEmpty()) {
            return listOf("annees_scolaires", "attribution", "periode", "salle", "cours")
        }
        if (prefs.userRole == "teacher") {
            val matricule = prefs.matricule?.trim().orEmpty()
            if (matricule.isNotBlank()) {
                val attributions = rows("attribution")
                if (attributions.isNotEmpty() &&
                    attributions.none { matriculeMatches(field(it, "matricule"), matricule) }
                ) {
                    // Attributions are cached but none belong to this teacher, so no repair is
                    // requested.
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

    fun rosterForSlot(slot: TeachingSlot): List<RosterEntry> {
        val year = slot.annee.trim().ifBlank { schoolYearForData() }
        return rosterForNotes(slot.codeSalle, year)
    }

    /**
     * Students enrolled in a class for a year. Names come from the cached student names
     * when available, else from the inscription row.
     */
    fun rosterForNotes(codeSalle: String, year: String): List<RosterEntry> {
        val names = studentNames()
        return inscriptionsForClass(codeSalle, year).mapNotNull { obj ->
            val idinscription = intField(obj, "idinscription")
            val matricule = field(obj, "matricule").trim()
            // Rows with no idinscription (0) or a blank matricule are dropped; for duplicate
            // idinscription only the first row is kept.
            if (idinscription == 0 || matricule.isBlank()) return@mapNotNull null
            val name = names[matricule] ?: fullNameFrom(obj, matricule)
            RosterEntry(idinscription, matricule, name)
        }.distinctBy { it.idinscription }.sortedBy { it.idinscription }
    }

    fun resolveIdAttrib(codeCours: String, codeSalle: String, year: String): Int {
        val matricule = prefs.matricule.orEmpty()
        // First matching row wins; a blank matricule in prefs matches any teacher, and no match
        // gives 0.
        return rows("attribution").firstOrNull {
            field(it, "codeCours") == codeCours &&
                field(it, "codeSalle") == codeSalle &&
                (matricule.isBlank() || field(it, "matricule") == matricule) &&
                yearMatches(it, year)
        }?.let { intField(it, "IdAttrib") } ?: 0
    }

    /** Teacher attributions as (IdAttrib, codeCours, codeSalle). */
    fun teacherAttributions(year: String): List<Triple<Int, String, String>> {
        val matricule = prefs.matricule?.trim().orEmpty()
        if (matricule.isBlank()) return emptyList()
        val all = rows("attribution")
            .filter { matriculeMatches(field(it, "matricule"), matricule) }
        val resolved = year.trim().ifBlank { schoolYearForData() }
        val inYear = all.filter { yearMatches(it, resolved) }
        // Fallback order is the requested year, then the active year, then every attribution of
        // this teacher, so a teacher with any attribution never gets an empty list.
        val useYear = inYear.ifEmpty {
            if (resolved == activeYear()) all else all.filter { yearMatches(it, activeYear()) }
        }
        val rows = useYear.ifEmpty { all }
        return rows.map { Triple(intField(it, "IdAttrib"), field(it, "codeCours"), field(it, "codeSalle")) }
    }

    fun teachingSlots(year: String): List<TeachingSlot> {
        val courseNames = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val roomNames = rows("salle").associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }

        if (prefs.userRole == "teacher") {
            val fromAttributions = teacherAttributions(year).mapNotNull { (id, codeCours, codeSalle) ->
                val annee = rows("attribution").firstOrNull { intField(it, "IdAttrib") == id }
                    ?.let { field(it, "annee") }.orEmpty().ifBlank { year }
                slotFor(courseNames, roomNames, year, id, codeCours, codeSalle, annee)
            }.distinctBy { it.idAttrib }.sortedWith(compareBy({ it.nomSalle }, { it.nomCours }))
            if (fromAttributions.isNotEmpty()) return fromAttributions
        }

        val attributionRows = rows("attribution").filter {
            // A blank year keeps attributions of every year.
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
        // Without attributions every slot has idAttrib 0, one per course and class code.
        return courseNames.keys.flatMap { codeCours ->
            codeSalles.mapNotNull { codeSalle ->
                slotFor(courseNames, roomNames, year, 0, codeCours, codeSalle, year)
            }
        }.sortedWith(compareBy({ it.nomSalle }, { it.nomCours }))
    }

}
