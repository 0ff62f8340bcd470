/*
 * Builds the school's offline accounting and reporting from locally synced rows: access rights,
 * fee lists, per-student statements, the daily cash journal, lists of students who still owe, and
 * the day's summary, plus queuing new payments. Every report reads raw JSON rows through
 * DataRepository and normalises matricules to trimmed upper case so rows from different tables
 * line up. Statement and late-list work share one FinanceContext snapshot, so rows are read once
 * per report. pay() first rebuilds the student's statement to validate each amount, then queues
 * one INSERT per fee through SyncEngine for later upload.
 */
package com.dortarel.edumanage.data.repository

import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncEngine
import kotlin.math.roundToLong
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Compta & rapports entièrement hors ligne.
 *
 * Les paiements saisis hors ligne sont mis en file (SyncEngine).
 */
class OfflineBook(
    private val repo: DataRepository,
    private val sync: SyncEngine,
    private val prefs: AppPreferences
) {
    /**
     * Used only by feeTargets to parse the classe_id column as a JSON element.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * ISO date (yyyy-MM-dd) in the device time zone, which is the format the journal and summary
     * compare against the first 10 characters of stored dates.
     */
    fun today(): String =
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

    // ─────────────────────────── Droits ───────────────────────────
    fun access(): OfflineAccess {
        // A missing role becomes an empty string, so it matches no named role and never counts as
        // direction unless the account is root.
        val role = (prefs.userRole ?: "").lowercase()
        // When the sync plan is null, every right below falls back to preferences or role rules;
        // when present, its per-entity pull/push flags take priority.
        val plan = sync.access()
        // Direction = compte root ou rôle figurant dans DIRECTION_ROLES.
        val direction = prefs.isRoot || role in DIRECTION_ROLES
        val fin = plan?.get("paiements")
        val finRead  = fin?.pull ?: prefs.canCompta
        val finWrite = fin?.push ?: prefs.canCompta
        val presence = plan?.get("presence")
        // Attendance entry is allowed unless the plan forbids it, and is always refused to the
        // listed non-teaching roles whatever the plan says.
        val canPresence = (presence?.push ?: true) &&
            role !in setOf("student", "parent", "librarian", "guard", "maintenance")
        val notes = plan?.get("notes")
        val canNotes = (notes?.push ?: true) && (role == "teacher" || direction)
        val disc = plan?.get("discipline")
        // Without a plan entry, everyone except teachers may read discipline.
        val discRead = disc?.pull ?: (role != "teacher")
        return OfflineAccess(
            role = role,
            financeRead = finRead,
            financeWrite = finWrite,
            presenceWrite = canPresence,
            notesWrite = canNotes,
            disciplineRead = discRead,
            direction = direction,
            secretariat = role == "secretary" || direction,
            teacher = role == "teacher",
            fromServer = plan != null
        )
    }

    // ─────────────────────────── Helpers ───────────────────────────
    private fun fold(v: String): String {
        // Lowercases, maps the listed accented letters to plain ones, then collapses whitespace
        // runs, so "  Sixième   A " becomes "sixieme a".
        val sb = StringBuilder()
        for (ch in v.lowercase()) sb.append(ACCENTS[ch] ?: ch)
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    private fun year(): String = repo.schoolYearForData()

    /** matricule(UPPER) → nom de classe, depuis les inscriptions de l'année. */
    private fun classByMatricule(year: String): Map<String, String> =
        repo.rowsFor("inscription")
            .filter { r ->
                val a = repo.text(r, "annee").trim()
                // Enrolment rows with no year are treated as belonging to every year; when a
                // matricule appears twice, associate keeps the later row.
                a.isBlank() || a == year
            }
            .associate { r ->
                repo.text(r, "matricule").trim().uppercase() to repo.text(r, "nomSalle").trim()
            }

    fun classOf(matricule: String): String {
        val year = year()
        // Falls back to the student record's own room when no enrolment for the current year names
        // a class.
        return classByMatricule(year)[matricule.trim().uppercase()]
            ?: repo.findStudent(matricule)?.salle?.trim().orEmpty()
    }

    /** Clés de classe (nom + code, pliées). */
    private fun classKeys(cls: String): List<String> {
        // Returns every spelling of the class that the salle table links to it, so a fee targeted
        // by code still matches a student enrolled by name and vice versa.
        val key = fold(cls)
        if (key.isBlank()) return emptyList()
        val keys = mutableListOf(key)
        repo.rowsFor("salle").forEach { r ->
            val nom = fold(repo.text(r, "nomSalle"))
            val code = fold(repo.text(r, "codeSalle"))
            if (nom == key || code == key) {
                keys.add(nom)
                keys.add(code)
            }
        }
        // Blank codes are dropped and repeats removed; the folded input is always first.
        return keys.filter { it.isNotBlank() }.distinct()
    }

    /** Classes d'un frais : null = toutes les classes. */
    private fun feeTargets(raw: String): List<String>? {
        // A blank or literal "null" value means the fee applies to all classes.
        val s = raw.trim()
        if (s.isBlank() || s == "null") return null
        val targets = runCatching {
            // Accepts a JSON array or a single JSON value; a JSON object, or text that is not JSON
            // at all such as 6A;6B, falls through to splitting on commas and semicolons.
            val el = json.parseToJsonElement(s)
            when (el) {
                is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.content }
                is JsonPrimitive -> listOf(el.content)
                else -> null
            }
        }.getOrNull() ?: s.split(',', ';')
        val folded = targets.map { fold(it) }.filter { it.isNotBlank() }
        // If every target folds to blank the result is null, which again means all classes.
        return folded.ifEmpty { null }
    }

    /**
     * FC and CDF, in any case and with surrounding spaces, both count as Congolese francs; every
     * other currency code is treated as USD by callers.
     */
    private fun isFC(d: String) = d.trim().uppercase().let { it == "FC" || it == "CDF" }

    /**
     * Payments whose folded status contains any of these stems are excluded everywhere, e.g.
     * "Annulé" folds to "annule" and is dropped.
     */
    private fun okPayment(p: JsonObject): Boolean =
        !Regex("refus|annul|rejet|supprim").containsMatchIn(fold(repo.text(p, "statut")))

    /** Taux du jour : dernier taux saisi sur un paiement, défaut 2 500. */
    fun currentRate(): Double {
        // Keeps the rate of the payment with the greatest date string; on equal dates the later
        // row wins because of >=.
        var best = 0.0
        var bestDate = ""
        repo.rowsFor("paiements").forEach { p ->
            val rate = repo.text(p, "taux_change").toDoubleOrNull() ?: 0.0
            val d = repo.text(p, "date_paiement")
            // Rates of 1 or below are ignored, so rows without a usable rate never replace the
            // default.
            if (rate > 1 && d >= bestDate) { bestDate = d; best = rate }
        }
        return if (best > 1) best else DEFAULT_RATE
    }

    /** Frais actifs de l'année. */
    fun fees(year: String = year()): List<OfflineFee> {
        // Fees are active when is_active is blank or "1", and match the year when either side is
        // blank; rows without an integer id are dropped.
        val rate = currentRate()
        return repo.rowsFor("frais")
            .filter { repo.text(it, "is_active").let { a -> a.isBlank() || a == "1" } }
            .filter { repo.text(it, "annee_scolaire").trim().let { fa -> fa.isBlank() || year.isBlank() || fa == year } }
            .mapNotNull { r ->
                val id = repo.text(r, "id").toIntOrNull() ?: return@mapNotNull null
                val devise = if (isFC(repo.text(r, "devise"))) "FC" else "USD"
                // montant is read as the USD amount when positive, otherwise montant_dev.
                val usd = repo.text(r, "montant").toDoubleOrNull()?.takeIf { it > 0 }
                    ?: repo.text(r, "montant_dev").toDoubleOrNull() ?: 0.0
                val fc = repo.text(r, "montant_fc").toDoubleOrNull() ?: 0.0
                // For an FC fee with montant_fc 0, montant 50 and today's rate 2500, the amount is
                // 125000 FC; with montant_fc 140000 the fee's own rate becomes 140000 / 50 = 2800.
                OfflineFee(
                    id = id,
                    name = repo.text(r, "nom_frais").ifBlank { "Frais $id" },
                    devise = devise,
                    amount = roundToCents(if (devise == "FC") fc.takeIf { it > 0 } ?: (usd * rate) else usd),
                    rate = if (devise == "FC" && usd > 0 && fc > 0) fc / usd else rate,
                    targets = feeTargets(repo.text(r, "classe_id")),
                    order = repo.text(r, "ordre_affichage").toIntOrNull() ?: 0,
                    schoolId = repo.text(r, "ecole_id").toIntOrNull()?.takeIf { it > 0 },
                    dateLimite = repo.text(r, "date_limite")
                )
            }
            .sortedWith(compareBy({ it.order }, { it.name }))
    }

    /**
     * Snapshot computed once at construction so a statement for many students reuses the same
     * year, fees, rate and payment grouping; class key lookups are memoised per class string.
     */
    private inner class FinanceContext {
        val year = this@OfflineBook.year()
        val fees = this@OfflineBook.fees(year)
        val rate = this@OfflineBook.currentRate()
        val classes = this@OfflineBook.classByMatricule(year)
        val feeNames = this@OfflineBook.feeNames()
        /**
         * Only payments passing okPayment, keyed by upper-case matricule.
         */
        val payments: Map<String, List<JsonObject>> =
            this@OfflineBook.repo.rowsFor("paiements").filter { okPayment(it) }
                .groupBy { repo.text(it, "matricule").trim().uppercase() }
        private val keys = LinkedHashMap<String, List<String>>()
        fun keysOf(cls: String): List<String> = keys.getOrPut(cls) { this@OfflineBook.classKeys(cls) }
    }

    /**
     * Converts a payment into the fee's currency, preferring the stored amount in that currency,
     * then converting montant_paye with the payment's own rate or the fee rate when it has none
     * above 1.
     */
    private fun amountIn(p: JsonObject, devise: String, rate: Double): Double {
        val r = repo.text(p, "taux_change").toDoubleOrNull()?.takeIf { it > 1 } ?: rate
        val paid = repo.text(p, "montant_paye").toDoubleOrNull() ?: 0.0
        return when (devise) {
            "FC" -> {
                val fc = repo.text(p, "montant_fc").toDoubleOrNull() ?: 0.0
                if (fc > 0) fc else if (isFC(repo.text(p, "devise"))) paid else paid * r
            }
            else -> {
                val usd = repo.text(p, "montant_dev").toDoubleOrNull() ?: 0.0
                // For example a USD fee paid 250000 FC with no montant_dev at rate 2500 counts as
                // 100 USD.
                if (usd > 0) usd else if (isFC(repo.text(p, "devise"))) paid / r else paid
            }
        }
    }

    /** Ligne du registre de caisse à partir d'un paiement brut. */
    private fun ledger(
        p: JsonObject,
        names: Map<String, Student>,
        classes: Map<String, String>,
        feeNames: Map<String, String>
    ): LedgerEntry {
        // Lookups use the upper-case matricule, while the entry keeps the matricule as stored.
        val matricule = repo.text(p, "matricule").trim()
        val s = names[matricule.uppercase()]
        return LedgerEntry(
            matricule = matricule,
            studentName = s?.fullName?.takeIf { it.isNotBlank() } ?: matricule,
            classe = classes[matricule.uppercase()] ?: "",
            feeName = feeNames[repo.text(p, "frais_id")]
                ?: repo.text(p, "type_frais").ifBlank { "Frais" },
            amount = repo.text(p, "montant_paye").toDoubleOrNull() ?: 0.0,
            devise = if (isFC(repo.text(p, "devise"))) "FC" else "USD",
            methode = repo.text(p, "methode_paiement"),
            reference = repo.text(p, "reference_paiement"),
            date = repo.text(p, "date_paiement").take(10),
            statut = repo.text(p, "statut"),
            local = repo.isLocalPending(p)
        )
    }

    /**
     * Covers all fee rows, active or not, so old payments still show a fee name.
     */
    private fun feeNames(): Map<String, String> =
        repo.rowsFor("frais").associate { repo.text(it, "id") to repo.text(it, "nom_frais") }

    // ─────────────────────────── Fiche élève ───────────────────────────
    fun statement(matricule: String): StudentStatement? {
        val student = repo.findStudent(matricule) ?: return null
        return statementWith(FinanceContext(), student)
    }

    /**
     * The statement's lines are per applicable fee, with the amount paid converted into that fee's
     * currency by amountIn.
     */
    private fun statementWith(ctx: FinanceContext, student: Student): StudentStatement {
        val year = ctx.year
        val classe = ctx.classes[student.matricule.trim().uppercase()]
            ?: student.salle.trim()
        val keys = ctx.keysOf(classe)
        val paid = ctx.payments[student.matricule.trim().uppercase()].orEmpty()
            .filter { p ->
                val a = repo.text(p, "annee_frais").ifBlank { repo.text(p, "annee_scolaire") }.trim()
                year.isBlank() || a.isBlank() || a == year
            }
            .groupBy { repo.text(it, "frais_id") }
        val paidByFee = HashMap<Int, Double>()
        paid.forEach { (feeIdRaw, payments) ->
            val fee = ctx.fees.firstOrNull { it.id.toString() == feeIdRaw } ?: return@forEach
            paidByFee[fee.id] = (paidByFee[fee.id] ?: 0.0) +
                payments.sumOf { amountIn(it, fee.devise, fee.rate) }
        }
        val lines = ctx.fees
            .filter { f ->
                // Aucun ciblage, classe sans clé, classe ciblée ou frais déjà payé → éligible.
                val t = f.targets
                // A paid fee stays listed even if the class is no longer targeted, so money
                // already collected is never hidden.
                t == null || keys.isEmpty() || keys.any { it in t } || paidByFee.containsKey(f.id)
            }
            .map { f ->
                FeeLine(f, f.amount, roundToCents(paidByFee[f.id] ?: 0.0))
            }
        // Totals are kept per currency and never converted into one another.
        val totals = lines.groupBy { it.fee.devise }.mapValues { (_, ls) ->
            MoneyTotals(
                due = roundToCents(ls.sumOf { it.due }),
                paid = roundToCents(ls.sumOf { it.paid }),
                rest = roundToCents(ls.sumOf { it.rest }),
                count = ls.size
            )
        }
        // History lists every accepted payment of the student, regardless of year, newest date
        // string first.
        val history = ctx.payments[student.matricule.trim().uppercase()].orEmpty()
            .map { ledger(it, mapOf(student.matricule.trim().uppercase() to student),
                mapOf(student.matricule.trim().uppercase() to classe), ctx.feeNames) }
            .sortedByDescending { it.date }
        return StudentStatement(
            student = student,
            classe = classe,
            year = year,
            lines = lines,
            totals = totals,
            payments = history,
            rate = ctx.rate
        )
    }

    // ─────────────────────────── Caisse du jour ───────────────────────────
    fun journal(date: String = today(), methode: String = ""): CashJournal {
        val year = year()
        // Built directly from rows rather than through FinanceContext, since the journal needs no
        // fee amounts.
        val names = repo.students().associateBy { it.matricule.trim().uppercase() }
        val classes = classByMatricule(year)
        val feeNames = feeNames()
        val entries = repo.rowsFor("paiements")
            .filter { okPayment(it) && repo.text(it, "date_paiement").take(10) == date }
            .map { ledger(it, names, classes, feeNames) }
            .filter { methode.isBlank() || it.methode == methode }
            // Brouillons d'abord, puis par nom.
            .sortedWith(compareByDescending<LedgerEntry> { it.local }.thenBy { it.studentName })
        val total = entries.groupBy { it.devise }.mapValues { (_, ls) -> roundToCents(ls.sumOf { it.amount }) }
        // Payments with no method are grouped under "autre", each group split by currency.
        val byMethod = entries.groupBy { it.methode.ifBlank { "autre" } }
            .mapValues { (_, ls) ->
                ls.groupBy { it.devise }.mapValues { (_, sub) -> roundToCents(sub.sumOf { e -> e.amount }) }
            }
        // The last figure counts the entries still waiting locally for upload.
        return CashJournal(date, entries, total, byMethod, entries.count { it.local })
    }

    // ─────────────────────────── Listes de relance ───────────────────────────
    fun lateStudents(classe: String = "", query: String = ""): List<LateStudent> {
        val ctx = FinanceContext()
        val q = fold(query)
        // Tracks upper-case matricules so a student enrolled by several rows is listed once, using
        // the first row seen.
        val seen = LinkedHashSet<String>()
        val names = repo.students().associateBy { it.matricule.trim().uppercase() }
        // Inscrits de l'année.
        val inscrits = repo.rowsFor("inscription").filter {
            val a = repo.text(it, "annee").trim()
            a.isBlank() || a == ctx.year
        }
        val out = ArrayList<LateStudent>()
        for (r in inscrits) {
            val matricule = repo.text(r, "matricule").trim()
            if (matricule.isBlank() || !seen.add(matricule.uppercase())) continue
            // The class filter compares trimmed names exactly, without folding.
            if (classe.isNotBlank() && repo.text(r, "nomSalle").trim() != classe.trim()) continue
            // Students missing from the student list are rebuilt from the enrolment row so they
            // can still be checked for debt.
            val student = names[matricule.uppercase()] ?: Student(
                matricule = matricule,
                nom = repo.text(r, "nom"),
                postnom = repo.text(r, "postnom"),
                prenom = repo.text(r, "prenom"),
                salle = repo.text(r, "nomSalle"),
                annee = ctx.year,
                null
            )
            // The query is folded and matched as a substring of the folded full name plus
            // matricule.
            if (q.isNotBlank() && !fold(student.fullName + " " + matricule).contains(q)) continue
            val st = statementWith(ctx, student)
            if (!st.hasDebt) continue
            val usd = st.totals["USD"]?.rest ?: 0.0
            val fc = st.totals["FC"]?.rest ?: 0.0
            // Weight puts both debts in USD, e.g. 40 USD plus 50000 FC at rate 2500 gives 60, and
            // the list is sorted by it, largest first.
            out.add(LateStudent(st.student, st.classe, st, usd + fc / ctx.rate))
        }
        return out.sortedByDescending { it.weight }
    }

    fun classesOfYear(): List<String> {
        val year = year()
        return repo.rowsFor("inscription")
            .filter { val a = repo.text(it, "annee").trim(); a.isBlank() || a == year }
            .map { repo.text(it, "nomSalle").trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    // ─────────────────────────── Encaissement hors ligne ───────────────────────────
    /**
     * Enregistre un encaissement (plusieurs frais d'un coup → plusieurs paiements, une
     * clé d'idempotence chacun) : montant dans la devise du frais, reste dû jamais
     * dépassé (tolérance 0,01).
     */
    fun pay(
        matricule: String,
        lines: List<PayLine>,
        methode: String,
        date: String,
        reference: String = ""
    ): OfflineReceipt {
        // Checks run before anything is queued: permission, student found, at least one positive
        // line, then each line against a freshly built statement.
        if (!access().financeWrite)
            throw IllegalArgumentException("Votre compte n’est pas autorisé à encaisser.")
        val statement = statement(matricule)
            ?: throw IllegalStateException("Élève introuvable sur cet appareil. Synchronisez la liste des élèves.")
        // Zero, negative and NaN amounts are silently dropped here; infinity passes this filter
        // and is rejected below.
        val useful = lines.filter { it.amount > 0 }
        if (useful.isEmpty())
            throw IllegalArgumentException("Choisissez au moins un frais et un montant supérieur à zéro.")
        useful.forEach { line ->
            if (!line.amount.isFinite() || line.amount <= 0)
                throw IllegalArgumentException("Montant invalide pour « ${line.fee.name} ».")
            // The fee must appear among the student's statement lines, meaning it is eligible for
            // the class or already partly paid.
            val fresh = statement.lines.firstOrNull { it.fee.id == line.fee.id }
                ?: throw IllegalArgumentException("« ${line.fee.name} » ne s’applique pas à la classe de cet élève.")
            // An amount may exceed the rest due by up to 0.01, e.g. 50.005 against a rest of 50
            // passes while 50.02 fails.
            if (line.amount > fresh.rest + 0.01)
                throw IllegalArgumentException(
                    "Le montant pour « ${line.fee.name} » (${money(line.amount, line.fee.devise)}) " +
                        "dépasse le reste dû (${money(fresh.rest, line.fee.devise)})."
                )
        }
        // Référence commune au reçu ; sinon créée ici.
        val reception = reference.trim().ifBlank {
            "HL-" + Clock.System.now().toEpochMilliseconds().toString(36).uppercase()
        }
        // A non-numeric user id leaves created_by out of the payload.
        val createdBy = prefs.userId?.toIntOrNull()
        val queued = useful.mapIndexed { index, line ->
            val fee = line.fee
            // Uses the fee's own rate when above 1, otherwise today's rate.
            val r = if (fee.rate > 1) fee.rate else currentRate()
            val isFc = fee.devise == "FC"
            val devise = fee.devise
            // Both currency amounts are stored: 100000 FC at 2500 gives montant_dev 40, and 100
            // USD gives montant_fc 250000.
            val montantFc = if (isFc) line.amount else line.amount * r
            val montantDev = if (devise == "USD") line.amount else line.amount / r
            val payload = buildJsonObject {
                // Defaults to school 1 when the fee has no positive school id.
                put("ecole_id", fee.schoolId ?: 1)
                put("frais_id", fee.id)
                put("matricule", statement.student.matricule)
                put("montant_paye", roundToCents(line.amount))
                put("devise", devise)
                put("montant_fc", roundToCents(montantFc))
                put("montant_dev", if (devise == "USD") roundToCents(montantDev)
                    else (montantDev * 10000).roundToLong() / 10000.0)
                put("taux_change", r)
                put("annee_scolaire", statement.year)
                put("annee_frais", statement.year)
                put("date_paiement", date)
                put("methode_paiement", methode)
                put("reference_paiement", reception)
                put("statut", "valide")
                put("notes", "Saisi hors ligne (Edu Manage Pro Android) · $reception")
                createdBy?.let { put("created_by", it) }
            }
            // The local key combines student, fee, receipt reference and line index, so two lines
            // in one receipt never collide and a repeat with the same reference and lines yields
            // the same keys.
            sync.enqueue(
                operation = "INSERT",
                entity = "paiements",
                localId = "pay-${statement.student.matricule}-${fee.id}-$reception-$index",
                payloadJson = payload.toString(),
                label = "Paiement ${money(line.amount, fee.devise)} · " +
                    "${statement.student.fullName} · ${fee.name}"
            )
        }
        // The receipt keeps the queued results in line order alongside the validated lines.
        return OfflineReceipt(
            reference = reception,
            student = statement.student,
            classe = statement.classe,
            year = statement.year,
            date = date,
            methode = methode,
            lines = useful,
            operationIds = queued,
            cashier = prefs.userName.orEmpty()
        )
    }

    // ─────────────────────────── Accueil exécutif ───────────────────────────
    fun dailySummary(date: String = today()): DailySummary {
        val year = year()
        val access = access()
        val students = repo.studentsForYear(year)
        // The date may be stored under any of three column names; only the first 10 characters are
        // compared.
        val presence = repo.rowsFor("presence")
            .filter { repo.text(it, "dateJour", "date_jour", "date_presence").take(10) == date }
        var present = 0
        var absent = 0
        var retard = 0
        // When a student has several rows for the day, the last one wins.
        val uniq = presence.associateBy { repo.text(it, "matricule").trim().uppercase() }
        uniq.values.forEach { r ->
            val st = repo.text(r, "statut").uppercase()
            when {
                // A late student counts both as late and as present.
                st.startsWith("RETARD") -> { retard++; present++ }
                // A blank status with mention "1" also counts as present; anything else is absent.
                st == "PRESENT" || (st.isBlank() && repo.text(r, "mention") == "1") -> present++
                else -> absent++
            }
        }
        // Counts distinct classes that recorded any attendance for the day.
        val saisie = uniq.values.map { repo.text(it, "classe", "nomSalle").trim() }
            .filter { it.isNotBlank() }.distinct().size
        // Incidents are loaded only when discipline reading is allowed, otherwise both incident
        // figures are empty.
        val incidents = if (access.disciplineRead) repo.incidents(year, "") else emptyList()
        // Six days back gives a seven-day window including the date; an unparsable date narrows it
        // to that day alone.
        val weekAgo = runCatching {
            LocalDate.parse(date)
                .minus(DatePeriod(days = 6)).toString()
        }.getOrDefault(date)
        return DailySummary(
            date = date,
            year = year,
            enrolled = students.size,
            classes = classesOfYear().size,
            girls = students.count { it.sexe.trim().uppercase().startsWith("F") },
            boys = students.count { it.sexe.trim().uppercase().startsWith("M") },
            present = present,
            absent = absent,
            late = retard,
            classesCalled = saisie,
            incidentsToday = incidents.filter { it.date.take(10) == date },
            incidentsWeek = incidents.count { it.date.take(10) in weekAgo..date },
            cashToday = if (access.financeRead) journal(date) else null,
            unsent = sync.unsentCount(),
            blocked = sync.blockedCount(),
            lastDataAt = sync.state.value.lastSuccessAt
        )
    }

    companion object {
        /**
         * Used whenever no payment carries a rate above 1.
         */
        const val DEFAULT_RATE = 2500.0

        // Rôles de direction.
        val DIRECTION_ROLES = setOf(
            "admin",
            "promoteur",
            "chef_etablissement",
            "principal",
            "vice_principal",
            "directeur_section",
            "gestionnaire",
            "coordinator"
        )

        private val ACCENTS = mapOf(
            'à' to 'a', 'â' to 'a', 'ä' to 'a', 'é' to 'e', 'è' to 'e', 'ê' to 'e',
            'ë' to 'e', 'î' to 'i', 'ï' to 'i', 'ô' to 'o', 'ö' to 'o', 'ù' to 'u',
            'û' to 'u', 'ü' to 'u', 'ç' to 'c'
        )

        /**
         * Pairs of stored method code and display label, in display order.
         */
        val METHODS = listOf(
            "especes" to "Espèces",
            "mobile_money" to "Mobile Money",
            "airtel_money" to "Airtel Money",
            "orange_money" to "Orange Money",
            "vodacom" to "M-Pesa",
            "virement" to "Virement",
            "cheque" to "Chèque"
        )

        /**
         * Unknown codes are shown as they are; a blank code shows as a dash.
         */
        fun methodName(code: String): String =
            METHODS.firstOrNull { it.first == code }?.second ?: code.ifBlank { "—" }

        /** Formatage monétaire simple (espace fine insécable entre les milliers). */
        fun money(v: Double, devise: String): String {
            // Rounds to cents, then groups the integer part by threes with a narrow no-break
            // space: 1234567.5 FC gives "1 234 567,50 FC", 2500 FC gives "2 500 FC", and 1500 USD
            // gives "1 500,00 $".
            val cents = (v * 100).roundToLong()
            val intPart = (cents / 100).toString().reversed().chunked(3).joinToString("\u202F").reversed()
            val frac = (cents % 100).toString().padStart(2, '0')
            return if (devise == "FC") {
                (if (frac != "00") "$intPart,$frac" else intPart) + " FC"
            } else {
                "$intPart,$frac $"
            }
        }
    }
}

/** Arrondi à 2 décimales (centimes). */
internal fun roundToCents(v: Double): Double = (v * 100).roundToLong() / 100.0
