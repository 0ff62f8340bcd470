/*
 * Shows the device's offline sync queue in three groups: operations that need a decision (blocked,
 * plus grade drafts the school refused), operations still waiting to be sent, and operations
 * already received or settled. The queue is read again from SyncEngine each time the engine's
 * revision changes. Refusals and the draft count are read again when that revision changes or when
 * the local drafts counter is bumped after a grade action. A one-second tick drives the countdown
 * to the scheduler's next retry. BlockedCard and RejectedNoteCard act on one entry each and report
 * back through callbacks, so the screen can request a push, flush or resync.
 */
package com.dortarel.edumanage.ui.screens.offline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CompareArrows
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortarel.edumanage.data.network.DraftRejection
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncEntities
import com.dortarel.edumanage.data.sync.SyncScheduler
import com.dortarel.edumanage.db.Sync_queue
import com.dortarel.edumanage.ui.native_.NativeMetric
import com.dortarel.edumanage.ui.native_.NativePalette
import com.dortarel.edumanage.ui.native_.NativeCard
import com.dortarel.edumanage.ui.native_.NativeButton
import com.dortarel.edumanage.ui.native_.NativeMetrics
import com.dortarel.edumanage.ui.native_.NativeNotice
import com.dortarel.edumanage.ui.native_.NativePage
import com.dortarel.edumanage.ui.native_.NativeTitle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.getKoin

/**
 * Used as the page title of the assistant.
 */
const val SYNC_ASSISTANT = "Assistant de synchronisation"

/**
 * Assistant de synchronisation : montre les saisies hors ligne à vérifier,
 * celles qui attendent leur envoi et celles déjà reçues par l'école.
 */
@Composable
fun SyncAssistantScreen(onBack: () -> Unit) {
    // Dependencies are fetched from Koin once and kept with remember, so recompositions do not
    // look them up again.
    val koin = getKoin()
    val sync = remember { koin.get<SyncEngine>() }
    val scheduler = remember { koin.get<SyncScheduler>() }
    val saisieNotes = remember { koin.get<SaisieNotesRepository>() }
    val data = remember { koin.get<DataRepository>() }
    val scope = rememberCoroutineScope()
    // engineState.revision is the key that makes the queue be read again; health supplies the
    // online flag and the next retry time.
    val engineState by sync.state.collectAsState()
    val health by scheduler.health.collectAsState()
    // A tick counter whose only job is to change every second, so that the remembered `now` below
    // is recomputed.
    var clock by remember { mutableLongStateOf(0L) }

    // Runs while the screen is in composition and is cancelled when it leaves. Each increment
    // triggers a recomposition that refreshes the retry countdown.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            clock += 1
        }
    }

    // A local counter bumped after any action on grade drafts. It is a remember key for rejections
    // and pendingDrafts, so those are read again even when the engine revision has not moved.
    var drafts by remember { mutableLongStateOf(0L) }
    // Read again only when the engine revision changes, not on every tick of the clock.
    val queue = remember(engineState.revision) { sync.operations() }
    // Each row lands in at most one bucket. "error" rows count as pending because they wait for
    // another attempt. A row whose status is in none of these lists is not shown in any section.
    val blocked = queue.filter { it.statut == "blocked" }
    val pending = queue.filter {
        it.statut == "pending" || it.statut == "error"
    }
    val confirmed = queue.filter {
        it.statut == "confirmed" || it.statut == "resolu"
    }
    // Both lookups share the same keys, so refusals and the draft count always refresh together.
    val rejections = remember(engineState.revision, drafts) { saisieNotes.rejections() }
    val pendingDrafts = remember(engineState.revision, drafts) { saisieNotes.pendingCount() }
    // busy stops a second sendNow from starting while one is still running; notice holds the
    // result message shown under the status card.
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    /** Lance un envoi immédiat, puis rend compte du résultat. */
    fun sendNow() {
        // The guard makes repeated taps during a send do nothing. The flag is reset only at the
        // end of the launched block.
        if (busy) return
        busy = true
        notice = null
        scope.launch {
            // flush reports whether the school accepted the send. A full sync follows so that
            // server-side changes are pulled in. Errors from that sync are swallowed by
            // runCatching, so they do not stop the message or the reset of busy. Bumping drafts
            // makes the refusals and the draft count be read again after the send.
            val accepted = scheduler.flush()
            runCatching { sync.sync(SyncEntities.ALL) }
            drafts += 1
            notice = if (accepted) "Envoi terminé."
            else "L’école reste injoignable : nouvel essai automatique."
            busy = false
        }
    }

    NativePage(
        title = SYNC_ASSISTANT,
        subtitle = if (health.online) "Connexion disponible" else "Hors connexion",
        onBack = onBack,
    ) {
        // Recomputed only when clock changes, which is about once per second.
        val now = remember(clock) { Clock.System.now().toEpochMilliseconds() }
        // Milliseconds until nextRetryAt, converted to whole seconds and never negative. For
        // example, a retry due 90 500 ms from now gives 90, shown as "1 min 30 s". The value is
        // null when no retry is scheduled.
        val retryInSeconds = health.nextRetryAt?.let { due ->
            ((due - now) / 1000).coerceAtLeast(0L)
        }
        val needsAttention = blocked.isNotEmpty() || rejections.isNotEmpty()

        // Refusals or blocked rows take priority and give pink. Green requires both an empty
        // pending list and no drafts. Anything else is orange.
        NativeCard(
            accent = if (needsAttention) NativePalette.pink
            else if (pending.isEmpty() && pendingDrafts <= 0) NativePalette.green
            else NativePalette.orange,
        ) {
            // The count adds queue rows and grade drafts. For example, 3 pending operations and 2
            // drafts give "5 saisie(s) à envoyer".
            Text(
                if (pending.isEmpty() && pendingDrafts <= 0) "Tout est envoyé"
                else "${pending.size + pendingDrafts} saisie(s) à envoyer",
                color = NativePalette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // The offline message wins over the countdown. The countdown shows only when online
            // and a retry time is set.
            Text(
                when {
                    !health.online -> "Hors connexion : l’envoi reprendra au retour du réseau."
                    retryInSeconds != null -> "Nouvel essai dans ${formatDelay(retryInSeconds)}"
                    else -> "Connexion disponible"
                },
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
            // Only the label reflects busy; the tap still reaches sendNow, which returns early
            // while a send is running.
            NativeButton(
                if (busy) "Envoi en cours…" else "Envoyer maintenant",
                { sendNow() },
                icon = Icons.Rounded.Send,
            )
        }
        notice?.let { NativeNotice(it) }

        // The same totals as the status card, split into what needs a decision and what waits to
        // be sent.
        NativeMetrics(
            listOf(
                NativeMetric(
                    "À vérifier",
                    (blocked.size + rejections.size).toString(),
                    Icons.Rounded.ReportProblem,
                    if (needsAttention) NativePalette.pink else NativePalette.green,
                ),
                NativeMetric(
                    "En attente d’envoi",
                    (pending.size + pendingDrafts).toString(),
                    Icons.Rounded.Schedule,
                    if (pending.isEmpty() && pendingDrafts == 0) NativePalette.green
                    else NativePalette.orange,
                ),
            ),
        )

        // 1. À vérifier : opérations bloquées et cotes refusées.
        if (needsAttention) {
            // Counts blocked queue rows and refused drafts together, matching the first metric.
            NativeTitle("À vérifier", (blocked.size + rejections.size).toString())
            Text(
                "Ces saisies sont conservées sur l’appareil. Choisissez quoi faire pour chacune.",
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
        }
        // The callback's flag is true when the local version should still go out, so only then is
        // a push requested. onResolved resyncs just this row's entity so the school's version
        // reaches the device.
        blocked.forEach { row ->
            BlockedCard(
                sync = sync,
                operation = row,
                onChanged = { keptMine ->
                    if (keptMine) scheduler.requestPush()
                },
                onResolved = {
                    scope.launch { runCatching { sync.sync(listOf(row.entity)) } }
                },
            )
        }
        // drafts is bumped at once so the card's change shows right away. It is bumped again after
        // the flush so the counts reflect what the flush sent or refused.
        rejections.forEach { rejection ->
            RejectedNoteCard(saisieNotes, data, rejection) {
                drafts += 1
                // Relance l'envoi des cotes après une action sur la carte.
                scope.launch {
                    scheduler.flush()
                    drafts += 1
                }
            }
        }

        // 2. En attente d'envoi : opérations de la file et brouillons de cotes.
        if (pending.isNotEmpty() || pendingDrafts > 0) {
            NativeTitle("En attente d’envoi", (pending.size + pendingDrafts).toString())
        }
        // Drafts are shown as a single count, not listed one by one.
        if (pendingDrafts > 0) {
            NativeCard {
                Text(
                    "Cotes en brouillon : $pendingDrafts",
                    color = NativePalette.text,
                    fontSize = 13.sp,
                )
            }
        }
        // Only the first 60 pending rows are drawn. Error rows show the attempt count from
        // tentatives.
        pending.take(60).forEach { row ->
            OpRow(
                operation = row,
                status = if (row.statut == "error") {
                    "Transmission non confirmée · essai ${row.tentatives}"
                } else "Enregistrée sur l’appareil",
                color = NativePalette.orange,
            )
        }
        // Reports the rows left out. For example, 75 pending rows give "… et 15 autre(s)".
        if (pending.size > 60) {
            Text(
                "… et ${pending.size - 60} autre(s).",
                color = NativePalette.muted,
                fontSize = 12.sp,
            )
        }

        // 3. Historique récent : opérations reçues ou arbitrées.
        if (confirmed.isNotEmpty()) {
            NativeTitle("Historique récent", confirmed.size.toString())
        }
        // At most 30 rows, in the order returned by sync.operations().
        confirmed.take(30).forEach { row ->
            // Une opération résolue sans réception affiche son message, ou « Arbitrée ».
            val detail = when (row.statut) {
                "confirmed" ->
                    "Reçue par l’école" + (row.synced_at?.let { " · ${formatTime(it)}" } ?: "")
                else -> row.error_message ?: "Arbitrée"
            }
            // Green marks rows the school received; other settled rows are muted.
            OpRow(
                row,
                detail,
                if (row.statut == "confirmed") NativePalette.green else NativePalette.muted,
            )
        }
        // Blocked rows belong to queue, so this notice appears only when nothing at all is stored
        // or refused.
        if (queue.isEmpty() && pendingDrafts == 0 && rejections.isEmpty()) {
            NativeNotice(
                "Aucune saisie hors ligne pour ce compte. Tout ce que vous enregistrerez sans réseau apparaîtra ici.",
            )
        }
    }
}

/**
 * Draws one queue row. The title uses the row's label, or else the entity's display name and the
 * operation, falling back to the raw entity key. For example, "paiements" with "DELETE" becomes
 * "Paiement · DELETE".
 */
@Composable
private fun OpRow(operation: Sync_queue, status: String, color: Color) {
    NativeCard {
        Text(
            operation.label ?: "${ENTITY_NAMES[operation.entity] ?: operation.entity} · ${operation.operation}",
            color = NativePalette.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The status text is tinted with the row's color through NativePalette.ink.
        Text(
            "$status · saisie le ${formatTime(operation.created_at)}",
            color = NativePalette.ink(color),
            fontSize = 11.sp,
        )
    }
}

/**
 * Une opération bloquée : la raison, la comparaison avec la version de
 * l'école et les issues possibles (garder une version, réessayer, corriger
 * ou abandonner).
 */
@Composable
private fun BlockedCard(
    sync: SyncEngine,
    operation: Sync_queue,
    onChanged: (keptMine: Boolean) -> Unit,
    onResolved: () -> Unit,
) {
    // Both field maps are keyed on operation.id. Either may be null, in which case the comparison
    // table is skipped.
    val mine = remember(operation.id) { sync.payloadFields(operation) }
    val server = remember(operation.id) { sync.serverFields(operation) }
    // Conflict reasons offer a choice between the two versions instead of Réessayer and
    // Abandonner.
    val canPickVersion = operation.reason in SyncEngine.CONFLICT_REASONS
    // An unknown entity gets an empty list, which hides both Corriger and the editor.
    val editable = EDITABLE[operation.entity].orEmpty()
    // Edit state, the abandon dialog and typed corrections are keyed on operation.id, so a card
    // reused for another row starts fresh.
    var editing by remember(operation.id) { mutableStateOf(false) }
    var abandon by remember(operation.id) { mutableStateOf(false) }
    val corrections = remember(operation.id) { mutableStateMapOf<String, String>() }

    NativeCard(color = NativePalette.pink) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(
                if (canPickVersion) Icons.Rounded.CompareArrows else Icons.Rounded.Block,
                null,
                tint = NativePalette.ink(NativePalette.pink),
            )
            Text(
                operation.label
                    ?: "${ENTITY_NAMES[operation.entity] ?: operation.entity} · ${operation.operation}",
                color = NativePalette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
        }
        // An explicit error message on the row wins over the generic text for its reason.
        Text(
            operation.error_message ?: SyncEngine.conflictMessage(operation.reason),
            color = NativePalette.text,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Text(
            "Saisie le ${formatTime(operation.created_at)}",
            color = NativePalette.muted,
            fontSize = 11.sp,
        )

        if (mine != null && server != null) {
            // Champs communs ou connus ; à défaut, tous ceux de l'école (six au plus).
            val relevant = server.keys.filter { it in mine.keys || it in FIELD_NAMES }
            (relevant.ifEmpty { server.keys.toList() }).take(6).forEach { key ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                    // A field with no French name shows its raw key.
                    Text(
                        FIELD_NAMES[key] ?: key,
                        color = NativePalette.muted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Missing, blank or literal "null" values show as "—" on either side.
                    Text(
                        "Moi : ${str(mine[key])}",
                        color = NativePalette.text,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1.2f),
                    )
                    Text(
                        "École : ${str(server[key])}",
                        color = NativePalette.ink(NativePalette.blue),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1.2f),
                    )
                }
            }
        }

        // Even with editing set, the editor opens only when the entity has editable fields.
        if (editing && editable.isNotEmpty()) {
            editable.forEach { (key, label) ->
                if (operation.entity == "presence" && key == "statut") {
                    // The presence status is chosen from fixed chips rather than typed. The chip
                    // marked selected is the pending correction, or else the value in the local
                    // payload.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(PRESENCE_CHOICES) { (code, caption) ->
                            val selected = (corrections[key] ?: mine?.get(key)) == code
                            // Stores the chip's code, such as "ABSENT_NJ", not its caption.
                            OutlinedButton(
                                onClick = { corrections[key] = code },
                                shape = RoundedCornerShape(999.dp),
                                colors = if (selected) ButtonDefaults.outlinedButtonColors(
                                    containerColor = NativePalette.ink(NativePalette.green)
                                        .copy(alpha = .18f),
                                ) else ButtonDefaults.outlinedButtonColors(),
                            ) { Text(caption, fontSize = 12.sp) }
                        }
                    }
                } else {
                    // Shows the correction if one was typed, else the payload value. The "—"
                    // placeholder becomes an empty field so the dash is never edited as text. Only
                    // "description" allows several lines, and numeric keys get a decimal keyboard.
                    OutlinedTextField(
                        value = corrections[key] ?: (str(mine?.get(key)).takeIf { it != "—" } ?: ""),
                        onValueChange = { corrections[key] = it },
                        label = { Text(label, fontSize = 12.sp) },
                        shape = RoundedCornerShape(12.dp),
                        singleLine = key != "description",
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (key in setOf("cote", "montant_paye", "ponderation"))
                                KeyboardType.Decimal else KeyboardType.Text,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Closing the editor keeps the typed corrections, so reopening it shows them
                // again.
                TextButton(onClick = { editing = false }) { Text("Annuler") }
                NativeButton(
                    "Envoyer la correction",
                    {
                        // Blank entries are dropped. If nothing remains, no correction is sent and
                        // the editor simply closes. Otherwise a push is requested through
                        // onChanged(true).
                        val cleaned = corrections.filterValues { it.isNotBlank() }
                        if (cleaned.isNotEmpty()) {
                            sync.correctFields(operation.id, cleaned)
                            onChanged(true)
                        }
                        editing = false
                    },
                    Modifier.weight(1f),
                    icon = Icons.Rounded.Send,
                )
            }
        } else {
            // The order of actions matters because the first one is drawn as the main button.
            // Conflicts offer the two versions. Other rows offer Réessayer when the reason is
            // retryable or absent, then Corriger for editable non-DELETE rows, then Abandonner.
            val actions = buildList<Pair<String, () -> Unit>> {
                if (canPickVersion) {
                    add("Garder ma version" to { sync.keepMine(operation.id); onChanged(true) })
                    // Keeping the school's version resyncs the entity through onResolved, and
                    // onChanged(false) means no push is requested.
                    add("Garder celle de l’école" to {
                        sync.keepServer(operation.id)
                        onResolved()
                        onChanged(false)
                    })
                } else if (operation.reason in SyncEngine.RETRYABLE_REASONS || operation.reason == null) {
                    add("Réessayer" to { sync.retryBlocked(operation.id); onChanged(true) })
                }
                if (editable.isNotEmpty() && operation.operation != "DELETE") {
                    add("Corriger" to { editing = true })
                }
                if (!canPickVersion) add("Abandonner" to { abandon = true })
            }
            // Actions are laid out two per row. For example, Réessayer, Corriger and Abandonner
            // give two rows, the second holding only Abandonner.
            actions.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEachIndexed { index, (label, action) ->
                        if (index == 0 && row.first() === actions.first() && label != "Abandonner") {
                            NativeButton(label, action, Modifier.weight(1f))
                        } else {
                            OutlinedButton(
                                onClick = action,
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.weight(1f).padding(top = 2.dp),
                            ) { Text(label) }
                        }
                    }
                }
            }
        }
    }

    // Confirming calls sync.abandon and reports false, so no push is requested. Payments get a
    // warning that received money must be settled at the online cash desk.
    if (abandon) {
        AlertDialog(
            onDismissRequest = { abandon = false },
            title = { Text("Abandonner cette saisie ?") },
            // L'argent encaissé ne se résout pas dans l'assistant.
            text = {
                Text(
                    if (operation.entity == "paiements")
                        "Ce paiement ne sera pas envoyé à l’école. Si l’argent a été reçu, régularisez-le à la caisse en ligne. La saisie reste visible dans l’historique."
                    else
                        "Cette saisie ne sera pas envoyée à l’école. Elle reste visible dans l’historique de l’assistant.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    sync.abandon(operation.id)
                    abandon = false
                    onChanged(false)
                }) { Text("Abandonner") }
            },
            dismissButton = { TextButton(onClick = { abandon = false }) { Text("Annuler") } },
        )
    }
}

/** Une cote refusée par l'école, à corriger, renvoyer ou retirer. */
@Composable
private fun RejectedNoteCard(
    notes: SaisieNotesRepository,
    data: DataRepository,
    rejection: DraftRejection,
    onChanged: () -> Unit,
) {
    // A scope owned by the card runs the repository's suspend calls.
    val scope = rememberCoroutineScope()
    // Looked up once per matricule. An unknown student or a blank name falls back to the matricule
    // itself.
    val name = remember(rejection.matricule) {
        data.findStudent(rejection.matricule)?.fullName?.ifBlank { null } ?: rejection.matricule
    }
    // Both are keyed on the rejection, so a new refusal resets the editor and refills it with the
    // refused value.
    var editing by remember(rejection) { mutableStateOf(false) }
    var value by remember(rejection) { mutableStateOf(rejection.value) }

    NativeCard(color = NativePalette.pink) {
        // The header always shows the refused value, not the one being typed.
        Text(
            "Cote ${rejection.value} · $name (${rejection.periode})",
            color = NativePalette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(rejection.message, color = NativePalette.text, fontSize = 13.sp)
        if (editing) {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text("Nouvelle cote") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(),
            )
            NativeButton(
                "Envoyer la correction",
                {
                    // The correction is saved before the editor closes and the screen is told, so
                    // the flush the screen then runs can send it.
                    scope.launch {
                        notes.correct(rejection, value)
                        editing = false
                        onChanged()
                    }
                },
                icon = Icons.Rounded.Send,
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                NativeButton("Corriger", { editing = true }, Modifier.weight(1f))
                OutlinedButton(
                    onClick = { scope.launch { onChanged() } },
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f),
                ) { Text("Réessayer") }
                OutlinedButton(
                    onClick = { scope.launch { notes.discard(rejection); onChanged() } },
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f),
                ) { Text("Abandonner") }
            }
        }
    }
}

/**
 * Turns null, blank or the literal text "null" into "—". For example, str(" ") and str("null")
 * both give "—", while str("12") gives "12".
 */
private fun str(value: String?): String =
    value?.takeIf { it.isNotBlank() && it != "null" } ?: "—"

/**
 * Converts to the device's current time zone and shows day/month and hours:minutes without a year.
 * For example, 5 March at 9:07 gives "05/03 à 09:07".
 */
private fun formatTime(epochMilliseconds: Long): String {
    val time = Instant.fromEpochMilliseconds(epochMilliseconds)
        .toLocalDateTime(TimeZone.currentSystemDefault())
    fun pad(value: Int) = value.toString().padStart(2, '0')
    return "${pad(time.dayOfMonth)}/${pad(time.monthNumber)} à " +
        "${pad(time.hour)}:${pad(time.minute)}"
}

/**
 * Under a minute shows seconds only, such as "45 s"; otherwise 125 gives "2 min 5 s".
 */
internal fun formatDelay(seconds: Long): String =
    if (seconds < 60) "$seconds s" else "${seconds / 60} min ${seconds % 60} s"

/** Libellé métier d'une entité de la file. */
private val ENTITY_NAMES = mapOf(
    "notes" to "Cote",
    "presence" to "Appel",
    "paiements" to "Paiement",
    "discipline" to "Incident",
    "attribution" to "Pondération",
)

/** Ce qu'une secrétaire peut corriger directement depuis l'assistant. */
private val EDITABLE: Map<String, List<Pair<String, String>>> = mapOf(
    "paiements" to listOf("montant_paye" to "Montant payé"),
    "notes" to listOf("cote" to "Cote"),
    "presence" to listOf("statut" to "Statut de présence"),
    "discipline" to listOf("description" to "Description"),
    "attribution" to listOf("ponderation" to "Pondération"),
)

/**
 * The codes are the values stored in the presence payload, and the captions label the chips. The
 * list order is the chip order.
 */
private val PRESENCE_CHOICES = listOf(
    "PRESENT" to "Présent",
    "ABSENT_NJ" to "Absent",
    "RETARD_NJ" to "Retard",
    "MALADE" to "Malade",
    "EXCLUSION" to "Exclu",
)

/** Noms en français des champs comparés dans l'assistant. */
private val FIELD_NAMES = mapOf(
    "montant_paye" to "Montant",
    "statut" to "Statut",
    "mention" to "Présence",
    "cote" to "Cote",
    "description" to "Description",
    "ponderation" to "Pondération",
    "devise" to "Devise",
    "date_paiement" to "Date",
    "updated_at" to "Modifié le",
    "updated_by" to "Modifié par",
)
