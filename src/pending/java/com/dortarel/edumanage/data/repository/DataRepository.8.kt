package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences

class DataRepository(private val prefs: AppPreferences) {

    // ─── Finance ──────────────────────────────────────────────────────────────

    /**
     * Per-currency balance of a student: fees due for the active year against
     * the payments made. Fees without a currency count as USD.
     */
    fun feeBalances(matricule: String): List<FeeBalance> {
        val year = activeYear()
        // A blank active year, or a fee with no year, makes the fee count toward every year.
        val due = fees()
            .filter { year.isBlank() || it.annee.isBlank() || it.annee == year }
            .groupBy { it.devise.ifBlank { "USD" } }
            .mapValues { (_, list) -> list.sumOf { it.montant } }
        val paid = paymentsTotals(matricule)
        // Currencies from both sides are merged and sorted, so a currency with only payments still
        // appears, with 0.0 due.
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
        var attributions = rows("attribution").filter {
            // Attributions with no year are kept for every year, as with fees.
            year.isBlank() || field(it, "annee") == year || field(it, "annee").isBlank()
        }
        when (role) {
            "teacher" -> if (me.isNotBlank()) {
                attributions = attributions.filter { field(it, "matricule") == me }
            }
            "student", "parent" -> {
                val salle = findStudent(me)?.salle.orEmpty()
                // A student or parent whose class is unknown gets no entries rather than every
                // class's.
                attributions = if (salle.isBlank()) {
                    emptyList()
                } else {
                    attributions.filter { field(it, "codeSalle") == salle || field(it, "nomSalle") == salle }
                }
            }
        }
        // Entries are deduplicated on the code pair, so the first row wins. The year and names of
        // later duplicates are dropped.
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
        val slots = slotsFromCreneaux()
        // This falls back when no slot survives filtering, not only when `horaire_creneaux` is
        // empty.
        if (slots.isNotEmpty()) return slots
        return slotsFromLegacy()
    }

    private fun slotsFromCreneaux(): List<TimeSlot> {
        val year = activeYear()
        val coursNom = rows("cours").associate { field(it, "codeCours") to field(it, "nomCours") }
        val salles = rows("salle")
        val salleCode = salles.associate { field(it, "codeSalle") to field(it, "nomSalle", "codeSalle") }
        // If two rooms share a name, the last one read wins.
        val salleCodeParNom = salles.associate { field(it, "nomSalle") to field(it, "codeSalle") }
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
        // Slots are kept when `etat` is blank, "actif" or "0", ignoring case.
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
                // `codeSalle` ends up holding the room name when `code_salle` is found in `salle`,
                // and the raw code otherwise.
                val code = field(o, "code_salle")
                // Times are cut to five characters, so "08:00:00" becomes "08:00".
                TimeSlot(
                    jour = day.first,
                    jourOrder = day.second,
                    numero = intField(o, "numero_creneau"),
                    heureDebut = field(o, "heure_debut").take(5),
                    heureFin = field(o, "heure_fin").take(5),
                    nomCours = coursNom[field(o, "code_cours", "codeCours")] ?: field(o, "code_cours", "codeCours").ifBlank { "Cours" },
                    nomSalle = salleCode[field(o, "code_classe", "codeSalle")] ?: field(o, "code_classe", "codeSalle"),
                    codeSalle = salleCode[code] ?: code,
                    nomProf = profNom[field(o, "matricule")] ?: field(o, "matricule"),
                )
            }
            .sortedWith(compareBy({ it.jourOrder }, { it.numero }, { it.heureDebut }))
    }

    /**
     * No teacher filter applies here, so teachers see every row, and `nomProf` is always empty.
     */
    private fun slotsFromLegacy(): List<TimeSlot> {
        val year = activeYear()
        val role = prefs.userRole
        val me = prefs.matricule.orEmpty()
        // Match the class by name or by room code, as in the creneaux path.
        val salleCodeParNom = rows("salle").associate { field(it, "nomSalle") to field(it, "codeSalle") }
        val classes = studentClassCodes(me, salleCodeParNom)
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
                // `ordre` 0..5 becomes day number 1..6, so 2 gives "3". Other values fall back to
                // the `jour` column.
                val dayNum = if (ordre in 0..5) (ordre + 1).toString() else field(o, "jour")
                val day = normalizeJour(dayNum)
                // "08:00-09:30" splits on the first dash into "08:00" and "09:30". With no dash,
                // the end time is empty.
                val ph = field(o, "placeheure")
                TimeSlot(
                    jour = day.first,
                    jourOrder = day.second,
                    numero = ordre,
                    heureDebut = ph.substringBefore("-").trim().take(5),
                    heureFin = ph.substringAfter("-", "").trim().take(5),
                    nomCours = field(o, "cours"),
                    nomSalle = field(o, "classe"),
                    codeSalle = field(o, "classe"),
                    nomProf = "",
                )
            }
            .sortedWith(compareBy({ it.jourOrder }, { it.heureDebut }))
    }

    /**
     * Every identifier a student's class may be stored under: the class name
     * from the student record and the matching room code.
     */
    private fun studentClassCodes(matricule: String, salleCodeParNom: Map<String, String>): Set<String> {
        // Without a matricule or a student record, the set is empty, which hides every slot from
        // students and parents.
        if (matricule.isBlank()) return emptySet()
        val student = findStudent(matricule) ?: return emptySet()
        val name = student.salle
        val code = salleCodeParNom[student.salle]
        // A set is used, so a class whose name equals its room code is listed once.
        return listOfNotNull(name.takeIf { it.isNotBlank() }, code).filter { it.isNotBlank() }.toSet()
    }
}
