/*
 * Turns server notifications, synchronisation outcomes, changes in published results and app
 * updates into local alerts, emitting each one on a shared flow and usually bumping a change
 * counter. Server notifications arrive through pollServer or the long-poll loop in streamRealtime.
 * Both deliver under one mutex and advance the persisted lastNotifId cursor after every item, so
 * an id the cursor has passed is not delivered again. The first fetch only sets that cursor and
 * shows nothing. The results and update probes are throttled by in-memory timestamps and compare
 * against state kept in preferences, so repeated calls only alert when something changed.
 */
package com.dortarel.edumanage.data.push

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.NotificationDto
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.sync.SyncReport
import com.dortarel.edumanage.platform.LocalNotifier
import com.dortarel.edumanage.platform.appVersionCode
import com.dortarel.edumanage.platform.deviceFingerprint
import com.dortarel.edumanage.platform.platformName
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Notifications parents/élèves : relève des notifications serveur, sonde des
 * résultats publiés et des mises à jour de l'application.
 */
class PushService(
    private val api: EduApiClient,
    private val prefs: AppPreferences,
    private val notifier: LocalNotifier,
) {
    /**
     * Held by pollServer and by the delivery step of streamRealtime, so the two never read and
     * advance lastNotifId at the same time.
     */
    private val deliveryMutex = Mutex()
    /**
     * There is no replay, so collectors that subscribe later miss earlier items; once 32 items are
     * waiting for slow collectors, tryEmit returns false and the item is dropped.
     */
    private val _incoming = MutableSharedFlow<NotificationDto>(extraBufferCapacity = 32)
    val incoming: SharedFlow<NotificationDto> = _incoming.asSharedFlow()
    /**
     * Compteur incrémenté à chaque changement distant signalé (notification
     * remise, alerte locale). Les écrans qui l'observent peuvent se rafraîchir.
     */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /**
     * Signale qu'un changement distant vient d'arriver : les observateurs de
     * [changes] peuvent se rafraîchir.
     */
    fun markChanged() { _changes.value = _changes.value + 1 }

    /** Filtre enfant posé sur les notifications du portail (tous les enfants). */
    private fun childFilter(): String = ""

    /**
     * Every server notification ends here: title and body are cleaned, the alert is shown, then it
     * is emitted and the counter is bumped. A failure inside notifier.show is swallowed, so the
     * emission and counter update still happen.
     */
    private fun deliver(n: NotificationDto, silent: Boolean = false) {
        val cleanTitle = cleanNotificationText(n.titre)
        val cleanBody = cleanNotificationText(n.corps)
        val clean = n.copy(titre = cleanTitle, corps = cleanBody)
        // Records when a results notification arrived, so that watchResults holds back its own
        // alert for the next 15 minutes.
        if (clean.category == "resultats") lastServerResultsAt = nowMs()
        // Horodatage serveur de la notification.
        runCatching {
            // The alert carries the server createdAt converted by serverTimeMillis, and a blank
            // title falls back to a fixed application label.
            notifier.show(
                clean.id,
                clean.titre.ifBlank { "Edu Manage Pro" },
                clean.corps,
                clean.category,
                serverTimeMillis(clean.createdAt),
                silent,
                null,
            )
        }
        _incoming.tryEmit(clean)
        markChanged()
    }

    /**
     * Chooses a singular or plural noun from the entity name, case-insensitively, and unknown
     * entities count as generic entries. For example, ("Notes", 1) gives "1 note" and
     * ("paiements", 3) gives "3 paiements"; a count of 0 also takes the singular.
     */
    private fun syncReportLabel(entity: String, count: Int): String {
        val pair = when (entity.lowercase()) {
            "paiements", "paiement" -> "paiement" to "paiements"
            "presences", "presence", "presence_enseignant" -> "présence" to "présences"
            "notes", "note", "evaluations", "evaluation" -> "note" to "notes"
            "incidents", "incident", "discipline" -> "incident" to "incidents"
            "attributions", "attribution" -> "attribution" to "attributions"
            else -> "saisie" to "saisies"
        }
        return "$count ${if (count > 1) pair.second else pair.first}"
    }

    /**
     * Notifie le résultat d'une synchronisation : saisies envoyées à l'école
     * et saisies refusées.
     */
    fun syncReport(report: SyncReport) {
        // Largest counts come first, so {notes=3, paiements=1} yields ["3 notes", "1 paiement"].
        val labels = report.sent.entries
            .sortedByDescending { it.value }
            .map { syncReportLabel(it.key, it.value) }
        // Joins the labels as a French list: two labels give "3 notes et 1 paiement", and three
        // give "a, b et c".
        val sentText = when (labels.size) {
            0 -> ""
            1 -> labels[0]
            else -> labels.dropLast(1).joinToString(", ") + " et " + labels.last()
        }
        // The title depends only on counts. No refusal reads as success even when nothing was
        // sent, some sent plus some refused is partial, and refusals with nothing sent read as not
        // accepted.
        val title = when {
            report.refused == 0 -> "Synchronisation réussie"
            report.sentTotal > 0 -> "Synchronisation partielle"
            else -> "Saisies non acceptées"
        }
        val body = buildString {
            // The participle agrees with sentTotal, not with the number of labels.
            if (sentText.isNotEmpty()) append("$sentText ${if (report.sentTotal > 1) "envoyées à l’école." else "envoyée à l’école."}")
            if (report.refused > 0) {
                // A space is added only when a sent sentence already precedes the refusal
                // sentence.
                if (isNotEmpty()) append(' ')
                // A missing refusedReason is replaced by a generic "to check" phrase.
                append("${report.refused} non acceptée${if (report.refused > 1) "s" else ""} : ${report.refusedReason ?: "à vérifier"} Détails dans le centre de synchronisation.")
            }
        }
        // The id is based on time: epoch millis modulo 1_000_000_000, plus one, then negated,
        // which gives a value between -1_000_000_000 and -1.
        val id = -((Clock.System.now().toEpochMilliseconds() % 1_000_000_000).toInt() + 1)
        // Unlike deliver and localAlert, this path emits without calling markChanged.
        val dto = NotificationDto(id, title, body, "sync", "", "sync")
        runCatching { notifier.show(id, title, body, "sync") }
        _incoming.tryEmit(dto)
    }

    /** Enregistre l’appareil auprès du serveur. */
    suspend fun register() {
        // Without a session it returns before any network call.
        if (!prefs.isLoggedIn) return
        // The token is built locally from the device fingerprint, so the same device always sends
        // the same value.
        val tok = "local-" + deviceFingerprint()
        // Any platform name that does not start with "ios" after lowercasing is reported as
        // android, while the raw name still goes as the third argument.
        val platform = platformName().lowercase().let { if (it.startsWith("ios")) "ios" else "android" }
        api.registerDevice(tok, platform, platformName())
    }

    /**
     * Parcours de notification en un passage : relève les notifications, puis
     * sonde les résultats et les mises à jour. Retourne le nombre de
     * notifications livrées.
     */
    suspend fun pollAndNotify(): Int {
        // Server delivery runs first and its errors are not caught here; the two probes after it
        // are best-effort, and their exceptions are discarded without touching the returned count.
        val delivered = pollServer()
        try { watchResults() } catch (t: Throwable) { /* sonde résultats : secondaire */ }
        try { watchAppUpdate() } catch (t: Throwable) { /* mise à jour : secondaire */ }
        return delivered
    }

    /** Étalonnage initial puis remise des nouvelles notifications. */
    private suspend fun pollServer(): Int {
        // The fetch and the whole delivery pass run under the mutex, so a realtime batch waits
        // until this pass finishes.
        return deliveryMutex.withLock {
            // The data context is captured before the request, and without one there is nothing to
            // fetch.
            val dataContext = api.dataContextKey() ?: return 0
            val enfant = childFilter()
            // Before calibration no cursor is sent.
            val since = if (prefs.notifInitialized) prefs.lastNotifId else null
            val result = api.notifications(enfant, since)
            val items = result.getOrNull() ?: return 0   // hors-ligne / erreur réseau : on réessaiera
            // A result that arrives after the data context has changed belongs to the old context
            // and is discarded without moving the cursor.
            if (api.dataContextKey() != dataContext) return 0
            if (!prefs.notifInitialized) {
                // Calibration sets the cursor to the highest id received, or 0 when the list is
                // empty, so only later notifications are ever shown. For example, ids 12, 40 and
                // 31 set the cursor to 40 and show nothing.
                prefs.lastNotifId = items.maxOfOrNull { it.id } ?: 0
                prefs.notifInitialized = true            // étalonnage : pas de notifs existantes
                return 0
            }
            // Remet les notifications plus récentes que le curseur.
            val cursor = prefs.lastNotifId
            var delivered = 0
            // Items go oldest first so the cursor only moves forward: with cursor 40 and ids 41,
            // 39 and 43, the order is 41 then 43.
            for (n in items.filter { it.id > cursor }.sortedBy { it.id }) {
                if (api.dataContextKey() != dataContext) break
                // Only the first notification of a batch is non-silent, so a burst produces one
                // audible alert.
                deliver(n, silent = delivered > 0)
                // The cursor is saved per item, so if the loop stops on a context change, the next
                // pass resumes after the last item actually delivered.
                prefs.lastNotifId = n.id                 // sauvegarde au fil de l'eau
                delivered++
            }
            return delivered
        }
    }

    /**
     * Boucle temps réel : écoute les notifications tant que la session et le
     * contexte de données restent inchangés et que [keepGoing] le permet. Le
     * curseur [AppPreferences.lastNotifId] évite les doublons avec
     * [pollServer]. [onNew] reçoit le nombre de nouveautés annoncées.
     */
    suspend fun streamRealtime(
        onNew: (Int) -> Unit = {},
        keepGoing: () -> Boolean = { true },
    ) {
        // The loop is bound to the context current at start, and it exits when that context
        // changes, the session ends or keepGoing returns false.
        val dataContext = api.dataContextKey() ?: return
        while (prefs.isLoggedIn && api.dataContextKey() == dataContext && keepGoing()) {
            if (!prefs.notifInitialized) {
                // Pas encore étalonné : un passage court fixe le curseur.
                pollAndNotify()
                // If calibration still failed, the loop waits 5 s and retries rather than
                // listening without a cursor.
                if (!prefs.notifInitialized) { delay(5_000); continue }
            }
            val cursor = prefs.lastNotifId
            val result = api.notificationsStream(cursor, childFilter())
            // A context change while waiting ends the loop for good, unlike a failed request,
            // which only waits and retries.
            if (api.dataContextKey() != dataContext) return
            val stream = result.getOrNull()
            if (stream == null) {
                delay(5_000)     // hors-ligne / erreur : réessai bref
                continue
            }
            val items = stream.notifications.filter { it.id > cursor }.sortedBy { it.id }
            // onNew gets the count before deduplication, so it can exceed what is actually
            // delivered.
            if (items.isNotEmpty()) onNew(items.size)
            var delivered = 0
            // The lock covers only delivery, not the long network wait above.
            deliveryMutex.withLock {
                for (item in items) {
                    if (api.dataContextKey() != dataContext) break
                    // The cursor is read again under the lock, because pollServer may have
                    // delivered some of these ids while the request was in flight.
                    if (item.id <= prefs.lastNotifId) continue
                    deliver(item, silent = delivered > 0)
                    prefs.lastNotifId = item.id
                    delivered++
                }
            }
            // Skipped duplicates also count as undelivered, so overlapping with pollServer
            // triggers the 15 s pause too.
            if (delivered < items.size) {
                // Une partie n'a pas été remise : pause plus longue avant de reprendre.
                delay(15_000)
            } else if (stream.timeout) {
                delay(1_000)         // pause entre deux longues écoutes
            }
            // Sondes secondaires, chacune limitée par sa propre cadence.
            try { watchResults() } catch (t: Throwable) { /* sonde résultats : secondaire */ }
            try { watchAppUpdate() } catch (t: Throwable) { /* mise à jour : secondaire */ }
        }
    }

    // ─── Sonde de résultats publiés (élève & parent) ────────────────────

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    /** Date serveur (ISO, ou « AAAA-MM-JJ HH:MM:SS » en heure locale) en millisecondes ; 0 si illisible. */
    private fun serverTimeMillis(createdAt: String): Long {
        val text = createdAt.trim()
        return runCatching { Instant.parse(text) }
            .recoverCatching { LocalDateTime.parse(text.replace(' ', 'T')).toInstant(TimeZone.currentSystemDefault()) }
            .getOrNull()?.toEpochMilliseconds() ?: 0L
    }
    /**
     * These timestamps live only in memory, so a new instance probes at once and has no record of
     * recent server results.
     */
    private var lastResultsCheck: Long = 0
    private var lastUpdateCheck: Long = 0
    private var lastServerResultsAt: Long = 0

    /** Alerte locale avec un id stable dérivé de [seed] : un même événement
     *  réutilise toujours le même id. */
    private fun localAlert(seed: String, title: String, body: String, category: String) {
        // The id is a stable negative number: the hash is masked to 0..1_073_741_823, reduced
        // modulo 900_000_000, offset by 1_000_000_000 and negated, which gives
        // -1_899_999_999..-1_000_000_000.
        val id = -((seed.hashCode() and 0x3fffffff) % 900_000_000 + 1_000_000_000)
        runCatching { notifier.show(id, title, body, category) }
        _incoming.tryEmit(NotificationDto(id, title, body, "bulletin", "", category))
        // Every local alert goes to the notifier and to incoming, and it bumps the counter.
        markChanged()
    }

    private fun money(v: Double): String {
        // Rounds to cents and formats with a comma: 12.5 gives "12,50 $" and 3.456 gives "3,46 $".
        val cents = kotlin.math.round(v * 100).toLong()
        return "${cents / 100},${(cents % 100).toString().padStart(2, '0')} $"
    }

    /**
     * Sonde des résultats : compare l'état de publication de chaque dossier
     * relié à l'appareil au dernier relevé et avertit localement d'une
     * publication, d'un déblocage après règlement ou de nouveaux résultats.
     * Silencieuse hors session, et limitée aux rôles famille.
     */
    suspend fun watchResults() {
        if (!prefs.isLoggedIn) return
        val role = prefs.userRole
        if (role != "student" && role != "parent") return
        // Cadence minimale : 4 min.
        val now = nowMs()
        // The throttle stamp is set before the network call, so a failed fetch also waits the full
        // 240_000 ms.
        if (now - lastResultsCheck < 240_000L) return
        lastResultsCheck = now
        val root = api.portalVerification("").getOrNull() ?: return
        // Élève : sa propre fiche. Parent : une requête par enfant (≤ 6).
        val targets = if (role == "parent") {
            // Children with a blank matricule are dropped, and at most six are queried.
            root.children.map { it.matricule }.filter { it.isNotBlank() }.take(6)
        } else listOf(root.matricule)
        for (matricule in targets) {
            // A target equal to the root matricule reuses the root record, and a failed child
            // fetch skips only that child.
            val p = if (role != "student" && matricule != root.matricule) {
                api.portalVerification(matricule).getOrNull() ?: continue
            } else root
            // Records without publication info are neither stored nor alerted.
            val pub = p.publication ?: continue
            val elig = p.eligibilite
            // Access counts as released unless eligibility is conditional and explicitly not
            // eligible; a missing eligibility means released.
            val released = !(elig?.conditionnee == true && elig.eligible == false)
            // Signature de l'état de publication ; le dernier champ indique si
            // l'accès aux résultats est libéré.
            val signature = listOf(
                pub.state, pub.evaluations, pub.proclamation, pub.bulletins,
                pub.periodes.joinToString(","), released.toString(),
            ).joinToString("|")
            val key = p.matricule.ifBlank { matricule }
            val previous = prefs.resultsWatch(key)
            // The signature is stored before any alert decision, so a change held back below still
            // becomes the new baseline and is never alerted later.
            prefs.setResultsWatch(key, signature)
            // Premier relevé = étalonnage silencieux (pas d'alerte rétroactive).
            if (previous == null || previous == signature) continue
            // Changes to any state other than published are recorded silently.
            if (pub.state != "published") continue
            // Pas d'alerte locale si le serveur a livré des résultats il y a moins de 15 min.
            if (now - lastServerResultsAt < 900_000L) continue
            // Earlier state is read from the stored signature: its first field is the state and
            // its last field is the released flag, as in "published|...|true".
            val hadPublished = previous.startsWith("published|")
            val hadUnlocked = previous.endsWith("|true")
            // En multi-enfants, préciser DE QUI vient la notification.
            val child = if (role == "parent") p.nomComplet.substringBefore(' ')
                .ifBlank { "votre enfant" } else ""
            val of = if (child.isBlank()) "" else " de $child"
            val fiche = p.fiche
            // Appréciation selon le pourcentage.
            val pct = fiche?.pourcentage?.replace(',', '.')
                ?.filter { it.isDigit() || it == '.' }?.toDoubleOrNull()
            // The percentage is parsed leniently, so "72,5 %" becomes 72.5 and is rated Bien; 80
            // and above is Très bien, and below 50 is À renforcer.
            val apprec = pct?.let {
                when {
                    it >= 80 -> "Très bien"; it >= 60 -> "Bien"
                    it >= 50 -> "Satisfaisant"; else -> "À renforcer"
                }
            }
            val cours = fiche?.cours.orEmpty()
            // Course percentages that fail to parse are left out of both the passed count and the
            // total.
            val notes = cours.mapNotNull {
                it.pourcentage.replace(',', '.').filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull()
            }
            val summary = buildList {
                if (pct != null) {
                    val r = fiche?.pourcentage
                    val suffix = if (r?.contains('%') == true) "" else " %"
                    add("${r?.trim()}$suffix" + (if (apprec != null) " · $apprec" else ""))
                }
                // The rank is shown only when it is a positive integer, with "re" for 1 and "e"
                // otherwise, giving for example "1re place sur 30" or "3e place".
                val rank = fiche?.place?.trim()?.toIntOrNull()?.takeIf { it > 0 }
                if (rank != null) add("${rank}${if (rank == 1) "re" else "e"} place" +
                    (fiche?.totalClasse?.trim()?.toIntOrNull()?.let { tot ->
                        " sur $tot"
                    } ?: ""))
                if (notes.isNotEmpty()) {
                    // A course counts as passed at 50 or above, so 62, 48 and 75 give "2/3 cours
                    // réussis".
                    add("${notes.count { n -> n >= 50.0 }}/${notes.size} cours réussis")
                }
            }.joinToString(" · ")
            val period = (fiche?.periode ?: "").trim()
            val prefix = if (child.isNotBlank()) "$child : " else ""
            // Branches on the earlier and current state. Newly published but locked reports the
            // amount still owed. Earlier published and locked, now released, reports unlocked.
            // Newly published and released reports available results. Released after an earlier
            // release reports new results. A locked state that was already published raises
            // nothing.
            if (!released && !hadPublished) {
                // The seed includes the signature, so the same state always maps to the same
                // notification id; missing eligibility amounts print as 0,00 $.
                localAlert("pub:$matricule:$signature", "Résultats publiés",
                    "Les résultats$of sont publiés. Accès conditionné : il reste " +
                    "${money(elig?.resteSeuil ?: 0.0)} à régler (seuil ${money(elig?.montantRequis ?: 0.0)}). " +
                    "Passez à la comptabilité pour régulariser.",
                    "resultats")
            } else if (released && hadPublished && !hadUnlocked) {
                localAlert("unlock:$matricule:$signature", "Résultats débloqués",
                    "Merci ! Les paiements$of atteignent le seuil : les résultats " +
                    "sont maintenant consultables.", "resultats")
            } else if (released && !hadPublished) {
                val title = "Résultats disponibles" +
                    (if (period.isNotBlank()) " · $period" else "") + " 🎓"
                // Falls back from the summary to the server message, then to a fixed sentence.
                val text = summary.ifBlank { pub.message.ifBlank { "Les résultats sont publiés." } }
                localAlert("pub:$matricule:$signature", title,
                    "$prefix$text. Touchez pour voir le détail : cours, conduite et appréciation.",
                    "resultats")
            } else if (released) {
                val title = "Nouveaux résultats" +
                    (if (period.isNotBlank()) " · $period" else "") + " 🎓"
                val text = summary.ifBlank { pub.message.ifBlank { "De nouvelles périodes sont consultables." } }
                localAlert("upd:$matricule:$signature", title,
                    "$prefix$text", "resultats")
            }
        }
    }

    // ─── Mise à jour de l'application ────────────────────

    /**
     * Vérifie si une version plus récente de l'application est disponible et,
     * le cas échéant, avertit l'usager une seule fois par version (alerte
     * locale). Limitée à une interrogation réseau toutes les 20 minutes.
     */
    suspend fun watchAppUpdate() {
        val now = nowMs()
        // The stamp is set before fetching, so failures also wait 20 minutes (1_200_000 ms).
        if (now - lastUpdateCheck < 1_200_000L) return
        lastUpdateCheck = now
        val current = appVersionCode()
        // A local version code that is zero or less turns the check off.
        if (current <= 0L) return
        val latest = api.latestAppVersion().getOrNull() ?: return
        if (latest.versionCode <= current) return
        // Notifie une seule fois par version.
        if (latest.versionCode <= prefs.announcedUpdateCode) return
        // Without a download link nothing is announced and the version is not recorded, so it can
        // still be announced once a link appears.
        if (latest.apkUrl.isBlank()) return
        // The version is recorded before alerting, so it is never announced twice.
        prefs.announcedUpdateCode = latest.versionCode
        // Takes the first non-blank changelog line with a leading dash removed, so a first line "-
        // Fixes" yields "Fixes".
        val notes = latest.changelog.lineSequence()
            .map { it.trim().removePrefix("-").trim() }
            .firstOrNull { it.isNotBlank() }.orEmpty()
        // The seed is built from the version code, so the alert for one version always gets the
        // same id.
        localAlert(
            seed = "app-update:${latest.versionCode}",
            title = "Mise à jour disponible : version ${latest.versionName}",
            body = (if (notes.isNotBlank()) "$notes. " else "") +
                "Ouvrez l'application pour l'installer.",
            category = "update",
        )
    }
}
