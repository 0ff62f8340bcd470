package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.db.EduManageQueries
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DataRepository(
    private val sync: SyncEngine,
    private val prefs: AppPreferences,
    private val queries: EduManageQueries,
    private val json: Json,
) {
    /** Frais actifs (table `frais`). */
    fun fees(): List<Fee> = rows("frais")
        .filter { field(it, "is_active").let { active -> active.isBlank() || active == "1" } }
        .map {
            Fee(
                id = intField(it, "id"),
                nom = field(it, "nom_frais"),
                montantUsd = field(it, "montant").toDoubleOrNull() ?: 0.0,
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
        // Rejects NaN, infinities, zero and negatives with an IllegalArgumentException carrying
        // this message.
        require(montant.isFinite() && montant > 0) { "Le montant doit être supérieur à zéro." }
        // A missing or non-numeric user id is recorded as actor 0.
        val acteur = prefs.userId?.toIntOrNull() ?: 0
        val row = buildJsonObject {
            // ecole_id is left out when the fee has no school; fees() maps ids of 0 or below to
            // null.
            fee.schoolId?.let { put("ecole_id", it) }
            put("frais_id", fee.id)
            put("matricule", matricule)
            put("montant_paye", montant)
            put("montant_fc", fee.montantFc)
            put("montant_dev", fee.montantDev)
            put("devise", fee.devise)
            if (trimestre.isNotBlank()) put("trimestre", trimestre)
            // The fee's own school year wins; the active year is used only when it is blank.
            put("annee_scolaire", fee.annee.ifBlank { activeYear() })
            put("date_paiement", date)
            put("methode_paiement", methode)
            put("statut", "valide")
            put("created_by", acteur)
        }
        // The key combines student, fee id and date, e.g. "pay-M01-7-" plus the date. A second
        // payment for the same student, fee and date produces the same key.
        return sync.enqueue("INSERT", "paiements", "pay-$matricule-${fee.id}-$date", json.encodeToString(JsonObject.serializer(), row))
    }

    fun incidents(
        year: String = schoolYearForData(),
        periodCode: String = activePeriodCode(),
    ): List<Incident> {
        // Both sides are trimmed, and a blank year or period turns that filter off.
        val expectedYear = year.trim()
        val expectedPeriod = periodCode.trim()
        return rows("discipline")
            .map { row -> toIncident(row) }
            .filter { expectedYear.isBlank() || it.annee.trim() == expectedYear }
            .filter { expectedPeriod.isBlank() || it.periode.trim() == expectedPeriod }
            .sortedByDescending { it.date }
    }

    /**
     * Only the year is passed on, so the period filter falls back to activePeriodCode() and
     * student incidents are limited to the active period too.
     */
    fun incidentsForStudent(matricule: String, year: String = schoolYearForData()): List<Incident> =
        incidents(year).filter { it.matricule == matricule }

    /** Convertit une ligne de la table `discipline` en incident. */
    private fun toIncident(row: JsonObject): Incident =
        Incident(
            ref = field(row, "reference"),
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

    fun saveIncident(matricule: String, classe: String, type: String, gravite: Int, description: String, date: String) {
        val acteur = prefs.userId?.toIntOrNull() ?: 0
        val row = buildJsonObject {
            put("matricule", matricule); put("classe", classe); put("rapporteur_id", acteur)
            // The time is fixed at midnight.
            put("date_incident", "$date 00:00:00"); put("type_infraction", type)
            put("niveau_gravite", gravite); put("description", description); put("statut", "nouveau")
            put("annee_scolaire", activeYear()); put("ecole_id", 1); put("created_by", acteur)
        }
        // Only the first 8 characters of the type go into the key, so two types sharing that
        // prefix on the same day for one student give the same key.
        sync.enqueue("INSERT", "discipline", "disc-$matricule-$date-${type.take(8)}", json.encodeToString(JsonObject.serializer(), row))
    }

    /** Catalogue de la bibliothèque (tables biblio_*). */
    fun searchBooks(query: String): List<Book> {
        val q = query.trim().lowercase()
        val exemplaires = rows("biblio_exemplaire").groupBy { field(it, "expl_notice", "notice_id") }
        // A loan stays open while its actual return date is blank; copies on open loans are not
        // available.
        val lesPretsOuverts = openLoanRows().map { field(it, "pret_idexpl", "expl_id") }.toSet()
        return rows("biblio_notice")
            .map { n ->
                val notice = field(n, "notice_id")
                // A notice with no copies shows 0 copies and 0 available.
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

    fun bookCount(): Long = queries.countEntities("biblio_notice", sync.dataContext).executeAsOne()

    private fun openLoanRows() = rows("biblio_pret").filter { field(it, "pret_retour_effectif", "date_retour_reel").isBlank() }

    fun loans(onlyOpen: Boolean = false, query: String = ""): List<Loan> {
        val titres = rows("biblio_notice").associate { field(it, "notice_id") to field(it, "tit1", "title", "titre") }
        val exemplaires = rows("biblio_exemplaire").associate { field(it, "expl_id") to (field(it, "expl_notice", "notice_id") to field(it, "expl_cb", "code")) }
        val emprunteurs = rows("biblio_empr").associate { row ->
            field(row, "id_empr") to listOf(field(row, "empr_nom"), field(row, "empr_prenom")).filter { it.isNotBlank() }.joinToString(" ")
        }

        val needle = query.trim().lowercase()
        return rows("biblio_pret")
            .map { pret ->
                val expl = field(pret, "pret_idexpl", "expl_id")
                // For an unknown copy, the title falls back to "Ouvrage <id>" and the copy label
                // to the copy id.
                val infoExpl = exemplaires[expl] ?: ("" to "")
                val rendu = field(pret, "pret_retour_effectif", "date_retour_reel")
                Loan(
                    titre = titres[infoExpl.first].orEmpty().ifBlank { "Ouvrage $expl" },
                    emprunteur = emprunteurs[field(pret, "pret_idempr", "id_empr")].orEmpty(),
                    exemplaire = infoExpl.second.ifBlank { expl },
                    dateSortie = field(pret, "pret_date", "date_pret"),
                    dateRetourPrevue = field(pret, "pret_retour", "date_retour_prevue"),
                    rendu = rendu.isNotBlank(),
                )
            }
            .filter { !(onlyOpen && it.rendu) && (needle.isBlank() || it.titre.lowercase().contains(needle) || it.emprunteur.lowercase().contains(needle)) }
            .sortedByDescending { it.dateSortie }
            .take(80)
    }

    /**
     * Counts the list built by loans(), which stops at 80 entries, so this result never exceeds
     * 80.
     */
    fun loanCount(onlyOpen: Boolean = true): Int = loans(onlyOpen = onlyOpen).size

    /** Présences d'un élève, depuis la table `presence`. */
    fun attendanceForStudent(matricule: String): AttendanceSummary {
        val rows = rows("presence").filter { field(it, "matricule") == matricule }
        // Mention "0" or "absent" in any case counts as an absence; every other row counts as
        // present.
        val absences = rows.filter { field(it, "mention") == "0" || field(it, "mention").equals("absent", true) }
        return AttendanceSummary(
            present = rows.size - absences.size,
            absent = absences.size,
            dernieresAbsences = absences.map { field(it, "dateJour", "date_jour") }.filter { it.isNotBlank() }.sortedDescending().take(5),
        )
    }
}
