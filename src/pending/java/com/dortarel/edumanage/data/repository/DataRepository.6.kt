package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.db.EduManageQueries
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DataRepository(
    private val queries: EduManageQueries,
    private val sync: SyncEngine,
    private val prefs: AppPreferences,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Pondération des cours pour une année scolaire. */
    fun ponderationRows(year: String): List<PonderationRow> {
        val slots = teachingSlots(year)
        inscriptionIdToMatricule(year)
        val notesByAttrib = rows("notes")
            .groupBy { intField(it, "IdAttrib") }
            .mapValues { it.value.size }
        // Sorted by class name, then course name.
        return slots.map { slot ->
            val maxAnnual = if (slot.etat == 1) 0.0 else (slot.ponderation * 2).toDouble()
            PonderationRow(
                slot = slot,
                ponderationExamen = slot.ponderation,
                maxAnuel = maxAnnual,
                nombreNotes = notesByAttrib[slot.idAttrib] ?: 0,
            )
        }.sortedWith(compareBy({ it.slot.nomSalle }, { it.slot.nomCours }))
    }

    /** Pondérations regroupées par classe (codeSalle / nomSalle). */
    fun ponderationRowsByClass(year: String = schoolYearForData()): List<Pair<ClassOption, List<PonderationRow>>> {
        val salleNames = salleMaps().first
        return ponderationRows(year)
            .groupBy { it.slot.codeSalle }
            .map { (codeSalle, classRows) ->
                val nom = salleNames[codeSalle]
                    ?: classRows.first().slot.nomSalle.ifBlank { codeSalle }
                // The name comes from the salle map, then the first row's nomSalle, then the code
                // itself.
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
        // A blank year falls back to the data year, and that value is used in both the payload and
        // the record id.
        val anneeScolaire = year.trim().ifBlank { schoolYearForData() }
        val payload = buildJsonObject {
            // IdAttrib is sent only when positive, the same test that chooses UPDATE over INSERT
            // below.
            if (slot.idAttrib > 0) put("IdAttrib", slot.idAttrib)
            put("codeCours", slot.codeCours)
            put("codeSalle", slot.codeSalle)
            // Weight is clamped to 1..100 before sending, so 0 is stored as 1 and 150 as 100.
            put("ponderation", ponderation.coerceIn(1, 100))
            put("etat", if (excludeExam) 1 else 0)
            put("annee", anneeScolaire)
            prefs.matricule?.trim()?.takeIf { it.isNotBlank() }?.let { put("matricule", it) }
        }
        // The record id depends only on class, course and year, so saving the same slot for the
        // same year always reuses one id, whether or not IdAttrib is known.
        val recordId = "attrib-${slot.codeSalle}-${slot.codeCours}-$anneeScolaire"
        sync.enqueue(if (slot.idAttrib > 0) "UPDATE" else "INSERT", "attribution", recordId, json.encodeToString(JsonObject.serializer(), payload))
    }

    // Exam periods (codes starting with "E") count twice the weight, except for courses excluded from the exam.
    private fun maxPointsForClass(codeSalle: String, year: String, periodCode: String): Double {
        // Trimmed and case-insensitive, so " e1" also counts as an exam period.
        val exam = periodCode.trim().startsWith("E", ignoreCase = true)
        val slots = teachingSlots(year).filter { it.codeSalle == codeSalle || inscriptionBelongsToClass(it.codeSalle, codeSalle) }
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
        // With no teacher matricule there are no slots, so no notes match, the counts are 0 and
        // the average is null.
        val slots = if (matricule.isBlank()) emptyList() else teachingSlots(year)
        val slotIds = slots.map { it.idAttrib }.toSet()
        inscriptionIdToMatricule(year)
        val teacherNotes = rows("notes").filter { intField(it, "IdAttrib") in slotIds }
        // A cote that does not parse is left out of the average but still counted in notesSaisies.
        val grades = teacherNotes.mapNotNull { field(it, "cote").toDoubleOrNull() }
        val classes = slots.map { it.codeSalle }.distinct()
        val students = classes.sumOf { code -> studentsOfClass(code, year).size }
        return TeacherPortalStats(
            notesSaisies = teacherNotes.size,
            stats = slots.size,
            eleves = students,
            moyenne = grades.takeIf { it.isNotEmpty() }?.average(),
        )
    }

    fun studentPortalStats(matricule: String, year: String = schoolYearForData()): StudentPortalStats {
        val student = findStudent(matricule)
        val gradeIndex = gradeIndexByMatricule(year)
        val myGrades = gradeIndex[matricule].orEmpty()
        return StudentPortalStats(
            notes = myGrades.size,
            moyenneGenerale = myGrades.takeIf { it.isNotEmpty() }?.average(),
            classe = student?.salle.orEmpty(),
            annee = year,
        )
    }

    fun kpis(year: String = schoolYearForData()): Kpis {
        val students = studentsForYear(year)
        // With a blank year every salle row counts; otherwise only classes returned by noteClasses
        // for that year.
        val classCount = if (year.isBlank()) rows("salle").size else noteClasses(year).size
        val presences = rows("presence").filter { row ->
            val y = field(row, "annee_scolaire", "annee").trim()
            // Presence rows with no year are counted in every year.
            year.isBlank() || y.isBlank() || y == year.trim()
        }
        // Absent means mention "0" or "absent" in any case. For 8 rows with 2 absent, the rate is
        // 75.0. With no rows the rate is null.
        val absences = presences.count { p ->
            field(p, "mention") == "0" || field(p, "mention").equals("absent", true)
        }
        val presenceRate = if (presences.isEmpty()) null
        else (presences.size - absences) * 100.0 / presences.size
        val disciplineCount = rows("discipline").count { row ->
            year.isBlank() || field(row, "annee_scolaire").trim() == year.trim()
        }
        val paymentsList = rows("paiements").filter { row ->
            year.isBlank() || field(row, "annee_scolaire").trim() == year.trim()
        }
        // A blank currency is totalled as FC, and an amount that does not parse adds 0.
        val byDevise = paymentsList
            .groupBy { field(it, "devise").ifBlank { "FC" } }
            .mapValues { (_, list) -> list.sumOf { field(it, "montant_paye").toDoubleOrNull() ?: 0.0 } }
        return Kpis(
            eleves = students.size.toLong(),
            enseignants = queries.countEntities("enseignant", sync.getDataContext()).executeAsOne(),
            classes = classCount,
            discipline = disciplineCount.toLong(),
            paiementsParDevise = byDevise,
            presenceRate = presenceRate,
        )
    }

    fun financeOverview(year: String = schoolYearForData()): FinanceOverview {
        val trimmedYear = year.trim()
        val studentsById = studentsForYear(trimmedYear).associateBy { it.matricule }
        val paymentRows = rows("paiements").filter { row ->
            trimmedYear.isBlank() || field(row, "annee_scolaire").trim() == trimmedYear
        }
        // Ordered by the date text, newest first, and limited to 40, while totals use every
        // matching row.
        val payments = paymentRows.sortedByDescending { field(it, "date_paiement") }.take(40).map { p ->
            val mat = field(p, "matricule")
            PaymentWithStudent(
                matricule = mat,
                eleveLabel = studentsById[mat]?.fullName ?: mat,
                payment = Payment(
                    montantPaye = field(p, "montant_paye").toDoubleOrNull() ?: 0.0,
                    devise = field(p, "devise").ifBlank { "FC" },
                    typeFrais = field(p, "type_frais"),
                    trimestre = field(p, "trimestre"),
                    datePaiement = field(p, "date_paiement"),
                    methode = field(p, "methode_paiement"),
                    statut = field(p, "statut"),
                ),
            )
        }
        val paidByDevise = paymentRows.groupBy { field(it, "devise").ifBlank { "FC" } }
            .mapValues { it.value.sumOf { p -> field(p, "montant_paye").toDoubleOrNull() ?: 0.0 } }

        val fees = fees().filter { fee ->
            trimmedYear.isBlank() || fee.annee.isBlank() || fee.annee.trim() == trimmedYear
        }
        // Fees with no currency are totalled under USD.
        val expectedByDevise = fees.groupBy { it.devise.ifBlank { "USD" } }
            .mapValues { it.value.sumOf { f -> f.montant.toDouble() } }

        return FinanceOverview(
            annee = trimmedYear,
            paiementsParDevise = paidByDevise,
            fraisParDevise = expectedByDevise,
            countPaiements = paymentRows.size,
            countEleves = studentsForYear(trimmedYear).size,
            paiementsRecents = payments,
        )
    }

}
