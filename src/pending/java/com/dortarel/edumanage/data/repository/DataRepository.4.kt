package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.sync.SyncEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DataRepository(
    private val sync: SyncEngine
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Builds a teaching slot from an attribution; null when the class or course code is blank. */
    private fun teachingSlot(
        salleNames: Map<String, String>,
        matiereNames: Map<String, String>,
        defaultYear: String,
        idAttrib: Int,
        codeSalle: String,
        codeMatiere: String,
        annee: String
    ): TeachingSlot? {
        if (codeSalle.isBlank() || codeMatiere.isBlank()) return null
        val attribution = rows("attribution").firstOrNull { intField(it, "IdAttrib") == idAttrib }
        // Falls back to 10.0 when the attribution is missing, its ponderation doesn't parse, or it
        // is zero or negative.
        val ponderation = attribution?.let { field(it, "ponderation").toDoubleOrNull()?.takeIf { p -> p > 0.0 } } ?: 10.0
        val etat = if (attribution != null) intField(attribution, "etat") else 0
        // Year precedence is the explicit annee, then the attribution's annee, then defaultYear.
        val slotYear = annee.ifBlank { attribution?.let { field(it, "annee") } ?: "" }.ifBlank { defaultYear }
        return TeachingSlot(
            idAttrib, codeSalle, salleNames[codeSalle] ?: codeSalle,
            codeMatiere, matiereNames[codeMatiere] ?: codeMatiere,
            slotYear, ponderation, etat
        )
    }

    // ===== Cotes / Notes (prof) =====
    fun noteClassSummaries(year: String = schoolYearForData()): List<NoteClassSummary> {
        val effectiveYear = year.trim().ifBlank { schoolYearForData() }
        val (salleNames) = salleMaps()
        return teachingSlots(effectiveYear).groupBy { it.codeSalle }.map { (code, slots) ->
            val annee = slots.firstOrNull()?.annee?.takeIf { it.isNotBlank() } ?: effectiveYear
            NoteClassSummary(
                ClassOption(code, salleNames[code] ?: slots.first().nomSalle),
                slots.size,
                inscriptionsForClass(code, annee).size
            )
        }.sortedBy { it.classe.code }
    }

    fun noteCoursesForClass(codeSalle: String, year: String, periodCode: String): List<NoteCourseSummary> =
        teachingSlots(year).filter { it.codeSalle == codeSalle }.map { slot ->
            val roster = rosterForSlot(slot)
            // Only marks of students on the current roster are counted, so rows for students no
            // longer enrolled don't inflate the count.
            val count = existingNoteMarks(slot.idAttrib, periodCode, roster.map { it.idinscription }.toSet()).size
            NoteCourseSummary(slot, count, roster.size, maxCoteForSlot(slot, periodCode))
        }.sortedBy { it.slot.nomMatiere }

    fun teachingGroups(year: String = displayYear()): List<ClassTeachingGroup> =
        noteClassSummaries(year).map { summary ->
            val classe = summary.classe
            val slots = teachingSlots(year).filter { it.codeSalle == summary.classe.code }.sortedBy { it.nomMatiere }
            ClassTeachingGroup(classe, slots, summary.studentCount)
        }

    /** (notes saisies, effectif) pour un cours et une période. */
    fun noteProgress(slot: TeachingSlot, periodCode: String): Pair<Int, Int> {
        val roster = rosterForSlot(slot)
        // An empty roster short-circuits to (0, 0) without scanning notes.
        if (roster.isEmpty()) return 0 to 0
        return existingNoteMarks(slot.idAttrib, periodCode, roster.map { it.idinscription }.toSet()).size to roster.size
    }

    /** Exam periods (codes starting with "E") count double, and none at all when etat is 1. */
    fun maxCoteForSlot(slot: TeachingSlot, periodCode: String): Double {
        val exam = periodCode.startsWith("E", ignoreCase = true)
        if (exam && slot.etat == 1) return 0.0
        // A ponderation of 10.0 gives 20.0 for an exam period.
        if (exam) return slot.ponderation * 2
        return slot.ponderation
    }

    /** Notes already recorded per idinscription; an idAttrib of 0 matches every attribution. */
    fun existingNoteMarks(idAttrib: Int, codePeriode: String, inscriptionIds: Set<Int>): Map<Int, Double> =
        rows("notes").filter {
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
        val effectiveYear = year.trim().ifBlank { schoolYearForData() }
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
                // Matricule and class are only written when the inscription exists and the field
                // is non-blank.
                inscriptions[mark.idinscription]?.let { ins ->
                    field(ins, "matricule").takeIf { it.isNotBlank() }?.let { put("matricule", it) }
                    field(ins, "nomSalle").takeIf { it.isNotBlank() }?.let { classe ->
                        put("classe", classe)
                        put("nomSalle", classe)
                    }
                }
                // The same year value is written under each of these keys.
                if (effectiveYear.isNotBlank()) {
                    put("annee_scolaire", effectiveYear)
                    put("annee_scolaire_id", effectiveYear)
                    put("annee_active_id", effectiveYear)
                    put("annee", effectiveYear)
                }
            }
            // The id is built from student, attribution, period and year, so saving the same mark
            // again yields the same id. A blank year is written as "na".
            sync.enqueue(
                "INSERT", "notes",
                "note-${mark.idinscription}-$idAttrib-$codePeriode-${effectiveYear.ifBlank { "na" }}",
                json.encodeToString(JsonObject.serializer(), obj)
            )
        }
    }

    // ===== Student repo =====
    fun searchStudents(query: String): List<Student> {
        val q = query.trim().lowercase()
        val all = students()
        // A blank query returns the first 50 students unfiltered. Results are capped at 50 either
        // way.
        if (q.isBlank()) return all.take(50)
        return all.filter { it.fullName.lowercase().contains(q) || it.matricule.lowercase().contains(q) }.take(50)
    }

    fun findStudent(matricule: String): Student? {
        val query = matricule.trim()
        if (query.isBlank()) return null
        val all = students()
        // An exact match on the raw input is tried first, then a trimmed, case-insensitive one.
        return all.firstOrNull { it.matricule == matricule }
            ?: all.firstOrNull { it.matricule.trim().equals(query, ignoreCase = true) }
    }

    // ===== Paiements =====
    fun payments(matricule: String): List<Payment> =
        rows("paiements")
            .filter { field(it, "matricule") == matricule }
            .map {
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
            .sortedByDescending { it.dateP }

    fun paymentsTotals(matricule: String): Map<String, Double> =
        payments(matricule).groupBy { it.devise.ifBlank { "FC" } }.mapValues { it.value.sumOf { p -> p.montant } }
}
