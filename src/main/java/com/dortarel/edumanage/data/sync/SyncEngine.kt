/*
 * Keeps a local queue of user writes and a local copy of server tables in step with the school
 * API, always scoped to the current data context. Writes enter through enqueue, or through resend
 * when a blocked row is corrected, each inside a database transaction. sync, push, pull and
 * resetAndPull all take syncMutex. pushInternal sends pending rows in adaptive batches through
 * pushBatch, and pullInternal fetches each table page by page, then writes it together with its
 * bound in one transaction. The inFlight set, guarded by inFlightLock, stops enqueue from
 * superseding rows while pushBatch waits for the server. The context is captured at the start of
 * each run and checked again after every remote step; a change throws CancellationException, and
 * state exposes progress plus a revision counter.
 */
package com.dortarel.edumanage.data.sync

import com.dortarel.edumanage.data.network.ApiHttpException
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.SyncAccessDto
import com.dortarel.edumanage.data.network.SyncOperation
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.db.EduManageDatabase
import com.dortarel.edumanage.db.Sync_queue
import com.dortarel.edumanage.security.sha256Hex
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Moteur de synchronisation offline-first.
 *
 *  - une table téléchargée est écrite en une seule transaction avec sa borne
 *    de téléchargement : une page ou une écriture défaillante n'avance pas la
 *    progression ;
 *  - le contexte établissement/rôle est capturé au début du lot. Un changement
 *    avant confirmation serveur, ou pendant le téléchargement, avorte le lot ;
 *  - les opérations poussées sont détenues en mémoire jusqu'à la fin de la
 *    réconciliation : une nouvelle saisie ne peut pas les remplacer entre-temps.
 */
class SyncEngine(
    private val db: EduManageDatabase,
    private val api: EduApiClient,
    /**
     * Magasin léger — utilisé pour persister la politique d'accès du serveur
     * (sync_access) et la reprendre hors-ligne.
     */
    private val prefs: AppPreferences? = null,
) {
    private val queries = db.eduManageQueries
    /**
     * ignoreUnknownKeys lets server JSON carry fields this side does not model; encodeDefaults
     * writes default values when the access map is persisted.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Maps an entity name to its identifier field as learned in refreshManifest. idOf falls back
     * to a fixed list of keys for entities missing here.
     */
    private var idFields: Map<String, String> = emptyMap()
    /**
     * Only entities listed here are pulled by sync and resetAndPull. Before the first manifest
     * load the set is empty, so those methods pull nothing.
     */
    private var pullEntities: Set<String> = emptySet()
    /**
     * Cached access policy. access() returns it only when accessContext equals the current
     * dataContext.
     */
    private var accessMap: Map<String, SyncAccessDto>? = null
    private var accessContext: String? = null
    /**
     * Context in which the manifest last reported idempotent push. pushInternal refuses to send
     * unless this equals the context being pushed.
     */
    private var journalContext: String? = null
    /**
     * Ids of queue rows currently sent and awaiting a response. pushBatch adds them under this
     * lock and releaseInFlight removes them; enqueue skips them when superseding.
     */
    private val inFlightLock = Any()
    private val inFlight = mutableSetOf<Long>()

    /**
     * Falls back to "signed-out" when the client has no context key, and requireContext always
     * rejects that value.
     */
    val dataContext: String
        get() = api.dataContextKey() ?: "signed-out"

    /**
     * Throws CancellationException, so the rethrow branches in sync and pushBatch let it skip
     * per-entity error collection and abort the whole run.
     */
    private fun requireContext(context: String) {
        if (context == "signed-out" || context != dataContext) {
            throw CancellationException("Le contexte de synchronisation a changé")
        }
    }

    /**
     * Raising revision lets observers see a change even when no other state field moved.
     */
    private fun bump() = _state.update { it.copy(revision = it.revision + 1) }

    /**
     * If the context is unchanged, the summary and message are kept and running is cleared.
     * Otherwise the state is reset to a fresh SyncState, so results from the old account are not
     * shown under the new one, while revision still increases.
     */
    private fun settleState(context: String) {
        _state.value = if (context == dataContext) {
            _state.value.copy(running = false, revision = _state.value.revision + 1)
        } else {
            SyncState(revision = _state.value.revision + 1)
        }
    }

    /** Callback invoked after a user write is enqueued. */
    var onEnqueue: (() -> Unit)? = null

    /** Callback invoked when push confirms reportable transactions. */
    var onReport: ((SyncReport) -> Unit)? = null

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state
    /**
     * Serializes sync, resetAndPull, push and pull. enqueue and the resolution methods do not take
     * it; they coordinate with pushing only through inFlightLock and transactions.
     */
    private val syncMutex = Mutex()

    /**
     * Charge le manifeste : champs identifiants, entités téléchargeables,
     * push idempotent et politique d'accès.
     */
    suspend fun refreshManifest() {
        // The context is captured before the network call and checked again after it, so a
        // manifest fetched for one account is never stored under another.
        val context = dataContext
        requireContext(context)
        val manifest = api.syncManifest().getOrThrow()
        requireContext(context)
        // Both maps are replaced wholesale on every refresh, not merged.
        idFields = manifest.entities.associate { it.name to it.idField }
        pullEntities = manifest.entities.filter { it.pull }.map { it.name }.toSet()
        // Becomes null when the manifest does not report idempotent push, which makes the check in
        // pushInternal fail.
        journalContext = context.takeIf { manifest.idempotentPush }
        // An empty access list leaves the earlier policy in memory and in prefs. A failure to
        // persist is ignored; the in-memory copy is still set.
        if (manifest.access.isNotEmpty()) {
            accessMap = manifest.access
            accessContext = context
            runCatching {
                prefs?.rawPut(
                    accessKey(context),
                    json.encodeToString(ACCESS_SERIALIZER, manifest.access),
                )
            }
        }
    }

    /**
     * Takes the first 24 characters of sha256Hex(context), so each context gets its own stored
     * policy under a key that does not contain the raw context string.
     */
    private fun accessKey(context: String): String =
        "sync_access_${sha256Hex(context).take(24)}"

    /** Lecture de la politique d'accès (en mémoire, sinon persistée). */
    fun access(): Map<String, SyncAccessDto>? {
        // Memory is used first when it belongs to this context. Otherwise the policy is read from
        // prefs. A read or decode failure returns null, and a successful decode primes the cache
        // again.
        val dc = dataContext
        if (accessContext == dc) accessMap?.let { return it }
        val s = runCatching { prefs?.rawGet(accessKey(dc)) }.getOrNull() ?: return null
        val decoded = runCatching {
            json.decodeFromString(ACCESS_SERIALIZER, s)
        }.getOrNull()
        if (decoded != null) {
            accessMap = decoded
            accessContext = dc
        }
        return decoded
    }

    /**
     * The new local id is the first 16 characters of sha256Hex(localId, or entity when localId is
     * null), then "-", then a random UUID. Rows for the same natural key share a prefix, but every
     * call gets a unique id. The caller's localId is stored as the row's natural key.
     */
    fun enqueue(
        operation: String,
        entity: String,
        localId: String?,
        payloadJson: String,
        label: String? = null,
        merge: Boolean = false,
        base: JsonObject? = null,
    ): String {
        val ctx = dataContext
        requireContext(ctx)
        val newLocalId = "${sha256Hex(localId ?: entity).take(16)}-${Uuid.random()}"
        var payload = payloadJson
        // Shares the lock with pushBatch's row selection, so a row cannot be picked for sending
        // and superseded at the same time.
        synchronized(inFlightLock) {
            db.transaction {
                var carried: JsonElement? = null
                // With merge, every unsent row for the same natural key that is not in flight is
                // marked superseded. merge with a null localId just enqueues.
                if (merge && localId != null) {
                    for (op in queries.unsentByNaturalKey(ctx, localId)
                        .executeAsList().filter { it.id !in inFlight }) {
                        queries.markSuperseded(op.id, ctx)
                        // The first superseded row that has a __base key supplies it. The new row
                        // therefore keeps the base read before the earliest unsent edit.
                        if (carried == null) carried = parseObject(op.payload)?.get(BASE_KEY)
                    }
                }
                // The caller's base is used only when no superseded row carried one.
                if (carried == null) carried = base
                // The base is added only when the payload parses as a JSON object. Any other
                // payload is stored unchanged and without a base.
                if (carried != null && carried !is JsonNull) {
                    val obj = parseObject(payload)
                    if (obj != null) payload = JsonObject(obj + (BASE_KEY to carried)).toString()
                }
                queries.enqueue(
                    operation, entity, newLocalId, payload,
                    Clock.System.now().toEpochMilliseconds(), ctx, label, localId,
                )
            }
        }
        // Runs after the transaction and the lock are released, so listeners never run while
        // inFlightLock is held.
        bump()
        onEnqueue?.invoke()
        return newLocalId
    }

    fun pendingCount() = queries.countPending(dataContext).executeAsOne()
    fun unsentCount() = queries.countUnsent(dataContext).executeAsOne()
    fun blockedCount() = queries.countBlocked(dataContext).executeAsOne()
    /**
     * Unlike the other counters, this query takes no context argument.
     */
    fun unassignedCount() = queries.countUnassigned().executeAsOne()
    fun operations() = queries.recentOperations(dataContext).executeAsList()
    fun blockedOperations() = queries.blockedOps(dataContext).executeAsList()
    fun operation(localId: String) =
        queries.operationByLocalId(localId, dataContext).executeAsOneOrNull()

    /**
     * Both fields are null when no row has this localId in the current context.
     */
    fun operationStatus(localId: String): OperationStatus {
        val op = operation(localId)
        return OperationStatus(op?.statut, op?.server_id)
    }

    fun overlayOperations(entity: String) = queries.overlayOps(dataContext, entity).executeAsList()

    fun retryOperation(id: Long) {
        val ctx = dataContext
        requireContext(ctx)
        queries.retryOperation(id, ctx)
        bump()
    }
    /**
     * Also invokes onEnqueue, just as a new write does.
     */
    fun retryBlocked(id: Long) {
        val ctx = dataContext
        requireContext(ctx)
        queries.requeueBlocked(id, ctx)
        bump()
        onEnqueue?.invoke()
    }
    /**
     * keepMine sets __force to true. correct applies the changes and removes any __force.
     */
    fun keepMine(id: Long): String? =
        resend(id, force = true, changes = emptyMap(), note = "Votre version est renvoyée.")
    fun correct(id: Long, changes: Map<String, JsonElement>): String? =
        resend(id, force = false, changes = changes, note = "Corrigée et renvoyée.")
    fun keepServer(id: Long) = resolve(id, "Version de l’établissement conservée.")
    fun abandon(id: Long) = resolve(id, "Abandonnée par vous.")

    /**
     * Marks the row resolved with the note; nothing is re-sent.
     */
    private fun resolve(id: Long, note: String) {
        val ctx = dataContext
        requireContext(ctx)
        queries.markResolved(note, id, ctx)
        bump()
    }

    /**
     * Renvoi non ambigu : la ligne bloquée ne reçoit plus la réponse, puis une
     * nouvelle opération métier est créée avec une clé propre.
     */
    private fun resend(
        id: Long,
        force: Boolean,
        changes: Map<String, JsonElement>,
        note: String,
    ): String? {
        // Returns null when the row is absent, its status is not blocked or error, its payload is
        // not a JSON object, or it is being sent or its status changed meanwhile.
        val ctx = dataContext
        requireContext(ctx)
        val op = queries.operationById(id, ctx).executeAsOneOrNull() ?: return null
        if (op.statut !in setOf("blocked", "error")) return null
        val payload = parseObject(op.payload) ?: return null
        val serverValues = op.server_values?.let { parseObject(it) }
        // Example: payload {cote:12, __force:true}, changes {cote:14}, server_values {cote:13},
        // force false gives {cote:14, __base:{cote:13}}. The server's reported values become the
        // new base.
        val map = LinkedHashMap(payload).apply {
            putAll(changes)
            if (serverValues != null) put(BASE_KEY, serverValues)
            if (force) put(FORCE_KEY, JsonPrimitive(true)) else remove(FORCE_KEY)
        }
        // The hash prefix falls back from natural_key to local_id to entity. The new row keeps
        // op.natural_key, even when it is null.
        val natural = op.natural_key ?: op.local_id ?: op.entity
        val newLocalId = "${sha256Hex(natural).take(16)}-${Uuid.random()}"
        // Resolving the old row and enqueueing its replacement happen together or not at all. The
        // replacement has a new local_id, so later confirmations for the old id match no sending
        // row.
        synchronized(inFlightLock) {
            if (op.id in inFlight ||
                queries.operationById(id, ctx).executeAsOneOrNull()?.statut != op.statut
            ) return null
            db.transaction {
                queries.markResolved(note, op.id, ctx)
                queries.enqueue(
                    op.operation, op.entity, newLocalId, JsonObject(map).toString(),
                    Clock.System.now().toEpochMilliseconds(), ctx, op.label, op.natural_key,
                )
            }
        }
        bump()
        onEnqueue?.invoke()
        return newLocalId
    }

    /** Synchronisation générale — push puis pull atomique par table. */
    suspend fun sync(entities: List<String>): Result<SyncSummary> = syncMutex.withLock {
      withContext(Dispatchers.Default) {
        val context = dataContext
        _state.value = _state.value.copy(
            running = true, lastSummary = null, error = null, context = context,
        )
        var pushed = 0
        var pulled = 0
        val messages = mutableListOf<String>()
        // The outer catch of Throwable only settles state before rethrowing, for example on a
        // context change. The inner catch turns any other exception into Result.failure with a
        // user message.
        val result: Result<SyncSummary> = try {
            try {
                requireContext(context)
                refreshManifest()
                try {
                    pushed = pushInternal(context)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    messages.add(e.userFacingMessage())
                }

                requireContext(context)
                // Duplicate entity names are removed, and names the manifest does not mark
                // pullable are dropped.
                for (entity in entities.distinct().filter(pullEntities::contains)) {
                    try {
                        pulled += pullInternal(listOf(entity), context, replace = false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        messages.add("$entity : ${e.userFacingMessage()}")
                    }
                }
                // Purges history older than 30 days before now. A failure here is ignored and does
                // not fail the sync.
                runCatching {
                    queries.purgeOld(
                        context, Clock.System.now().toEpochMilliseconds() - KEEP_HISTORY_MS,
                    )
                }

                // The pending count is read after push and pull, so it reflects what is still
                // queued.
                val summary = SyncSummary(pushed, pulled, pendingCount())
                _state.value = _state.value.copy(
                    lastSummary = summary,
                    error = messages.distinct().takeIf { it.isNotEmpty() }?.joinToString("\n"),
                    lastSuccessAt = Clock.System.now().toEpochMilliseconds(),
                )
                Result.success(summary)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.userFacingMessage())
                Result.failure(e)
            }
        } catch (throwable: Throwable) {
            settleState(context)
            throw throwable
        }
        settleState(context)
        result
      }
    }

    /**
     * replace = true makes pullInternal start from 0 and clear each table in the same transaction
     * as the rewrite. There is no push, running stays untouched, and exceptions propagate to the
     * caller.
     */
    suspend fun resetAndPull(entities: List<String>): Int = syncMutex.withLock {
      withContext(Dispatchers.Default) {
        val context = dataContext
        refreshManifest()
        val count = pullInternal(entities.filter(pullEntities::contains), context, replace = true)
        bump()
        count
      }
    }

    /** Envoie seulement les opérations en attente sur le serveur. */
    suspend fun push(): Int = syncMutex.withLock {
      // pushing is cleared in finally, so the flag drops even when pushInternal throws.
      withContext(Dispatchers.Default) {
        val context = dataContext
        _state.value = _state.value.copy(pushing = true, context = context)
        try {
            pushInternal(context)
        } finally {
            _state.value = _state.value.copy(pushing = false, revision = _state.value.revision + 1)
        }
      }
    }

    /** Synchronisation complète (toutes les entités) ; lève l'erreur en cas d'échec. */
    suspend fun syncNow(): SyncSummary = sync(SyncEntities.ALL).getOrThrow()

    /** Envoie tout de suite la file en attente, après une saisie. */
    suspend fun pushPending(): Int = push()

    /**
     * Envoi immédiat demandé par un écran de saisie. Le moteur pousse avec son propre client
     * toute la file du contexte courant, quelle que soit l'année.
     */
    suspend fun pushNow(client: EduApiClient, year: String): Int = push()

    /**
     * Push par lots : le lot démarre à [START_BATCH] et double à chaque succès
     * jusqu'à [MAX_BATCH]. Une erreur de transport le divise par 4 (plancher
     * [MIN_BATCH]) pour réessayer les mêmes lignes, qui restent en attente
     * d'envoi. Une erreur non retentable reste fatale. La taille courante est
     * exposée via [_state]`.batchSize`, visible de l'UI.
     */
    private var batchSize = START_BATCH

    /**
     * Pending rows are read once, so rows enqueued meanwhile wait for the next run. Example with
     * 120 rows and a batch of 50: 50 are sent and the batch grows to 100, then the remaining 70
     * are sent. If the first try fails transiently, the batch falls to 12 and rows 0–11 are
     * retried.
     */
    private suspend fun pushInternal(context: String): Int {
        requireContext(context)
        val list = queries.pendingOps(context).executeAsList()
        if (list.isEmpty()) return 0
        // The manifest is refreshed at most once here. If push is still not idempotent for this
        // context, the check throws IllegalStateException and nothing is sent.
        if (journalContext != context) refreshManifest()
        check(journalContext == context) {
            "Mise à jour serveur requise pour envoyer sans risque de doublon. Vos saisies restent sur cet appareil."
        }

        var i = 0
        var pushed = 0
        try {
            while (i < list.size) {
                requireContext(context)
                val batch = list.subList(i, min(list.size, i + batchSize))
                try {
                    pushed += pushBatch(batch, context)
                    i += batch.size
                    batchSize = min(MAX_BATCH, batchSize * 2)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Rethrows when the error is not transient, or when the batch is already at
                    // MIN_BATCH. With transient errors the size goes 50 → 12 → 5, and the next
                    // failure ends the push.
                    if (!isTransient(e) || batchSize <= MIN_BATCH) throw e
                    // Sonde reculante : on divise et on réessaie le MÊME lot.
                    batchSize = max(MIN_BATCH, batchSize / 4)
                }
                _state.value = _state.value.copy(batchSize = batchSize)
            }
            return pushed
        } finally {
            _state.value = _state.value.copy(batchSize = batchSize)
        }
    }

    /**
     * Erreur retentable : toute erreur hors HTTP (coupure réseau, timeout…),
     * ou HTTP 5xx, 408 ou 429. Les autres statuts HTTP (401 jeton expiré…)
     * sont fatals et ne déclenchent pas la subdivision des lots.
     */
    private fun isTransient(e: Exception): Boolean {
        // Example: 503, 408 and 429 are transient, 401 is not. Any exception that is not an
        // ApiHttpException counts as transient, including local parsing or storage errors.
        if (e is ApiHttpException) {
            return e.statusCode >= 500 || e.statusCode == 408 || e.statusCode == 429
        }
        return true
    }

    private suspend fun pushBatch(pending: List<Sync_queue>, context: String): Int {
        requireContext(context)
        // A local queue row without its stable request key cannot participate in
        // retry deduplication. Never synthesize one after a local storage fault.
        val blank = pending.filter { it.local_id.isNullOrBlank() }
        for (op in blank) {
            queries.markBlocked(
                "Identifiant d’opération manquant. Vérification nécessaire.",
                op.id,
                context,
            )
        }
        // Status is re-read under the lock because a row in the snapshot may have been superseded
        // or resolved since pendingOps ran. The rows kept are then marked in flight under the same
        // lock.
        val list = synchronized(inFlightLock) {
            pending.filter { it !in blank }.filter { op ->
                queries.operationById(op.id, context).executeAsOneOrNull()
                    ?.statut in setOf("pending", "error")
            }.also { inFlight += it.map(Sync_queue::id) }
        }
        if (list.isEmpty()) return 0
        val ops = list.map(::toOperation)
        // On failure the rows are released and marked error; error rows stay eligible for the
        // retry in pushInternal. The error is rethrown so the batch can shrink. If the context
        // changed, the marking is skipped.
        val response = try {
            api.syncPush(ops).getOrThrow()
        } catch (e: CancellationException) {
            releaseInFlight(list)
            throw e
        } catch (e: Exception) {
            releaseInFlight(list)
            requireContext(context)
            for (op in list) {
                queries.markError(
                    "Transmission non confirmée. Nouvel essai automatique dès que la connexion le permet.",
                    op.id,
                    context,
                )
            }
            throw e
        }
        requireContext(context)
        val now = Clock.System.now().toEpochMilliseconds()
        var confirmedCount = 0
        var conflictCount = 0
        var firstMessage: String? = null
        val counts = mutableMapOf<String, Int>()
        // All results are applied in one transaction. For each row, a conflict entry beats any
        // confirmation. "confirmed" needs exactly one matching confirmation with a non-blank
        // serverId. A missing confirmation, duplicate confirmations or an unknown status leave the
        // row in error for a later attempt.
        db.transaction {
            for (op in list) {
                val confs = response.confirmations.filter { it.localId == op.local_id }
                val conflict = response.conflits.firstOrNull { strOf(it, "localId") == op.local_id }
                val confirmation = confs.singleOrNull()
                when {
                    conflict != null -> {
                        val reason = strOf(conflict, "raison")
                        val message = conflictMessage(reason, strOf(conflict, "message"))
                        // The first listed key with a non-null value gives the server value, which
                        // is stored as JSON text.
                        val serverValue = SERVER_VALUE_KEYS
                            .firstNotNullOfOrNull { key ->
                                conflict[key]?.takeIf { it !is JsonNull }?.toString()
                            }
                        queries.markConflict(message, reason, serverValue, op.id, context)
                        conflictCount++
                        firstMessage = firstMessage ?: message
                    }

                    confirmation?.statut == "confirmed" && !confirmation.serverId.isNullOrBlank() -> {
                        queries.markConfirmed(confirmation.serverId, now, op.id, context)
                        confirmedCount++
                        counts[op.entity] = (counts[op.entity] ?: 0) + 1
                    }
                    confirmation?.statut in setOf("merged", "unchanged", "fusionne") -> {
                        // A merged or unchanged row with no server id is recorded with the literal
                        // key "fusion".
                        val key = confirmation?.serverId?.takeIf { it.isNotBlank() } ?: "fusion"
                        queries.markConfirmed(key, now, op.id, context)
                        confirmedCount++
                        counts[op.entity] = (counts[op.entity] ?: 0) + 1
                    }

                    confirmation?.statut in setOf("rejected", "blocked") -> {
                        val message = "Opération refusée par l’établissement."
                        queries.markConflict(message, confirmation?.statut, null, op.id, context)
                        conflictCount++
                        firstMessage = firstMessage ?: message
                    }
                    else -> queries.markError(
                        "Confirmation absente ou ambiguë. L’opération est conservée.",
                        op.id, context,
                    )
                }
            }
        }
        // Rows are released only after their new status is committed, so enqueue cannot supersede
        // a row that is still awaiting its result.
        releaseInFlight(list)
        bump()
        // The report fires only when something was confirmed or conflicted. Exceptions thrown by
        // the callback are swallowed so they cannot fail the push.
        if (confirmedCount > 0 || conflictCount > 0) {
            runCatching {
                onReport?.invoke(SyncReport(counts.toMap(), conflictCount, firstMessage))
            }
        }
        return confirmedCount
    }

    private fun releaseInFlight(ops: List<Sync_queue>) {
        synchronized(inFlightLock) { inFlight -= ops.map(Sync_queue::id).toSet() }
    }

    /**
     * __base and __force are removed from the payload and sent as separate fields. __force counts
     * only when it is a primitive whose content is true. A payload that is not an object is sent
     * as it is.
     */
    private fun toOperation(row: Sync_queue): SyncOperation {
        val element = json.parseToJsonElement(row.payload)
        val obj = element as? JsonObject
        val base = obj?.get(BASE_KEY)?.takeIf { it !is JsonNull }
        val forced = (obj?.get(FORCE_KEY) as? JsonPrimitive)?.booleanOrNull == true
        val payloadPart = if (obj != null) JsonObject(obj - BASE_KEY - FORCE_KEY) else element
        return SyncOperation(row.operation, row.entity, row.local_id, payloadPart, row.created_at, base, forced)
    }

    /**
     * Returns null for invalid JSON and for JSON that is not an object.
     */
    private fun parseObject(raw: String): JsonObject? =
        runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()

    fun serverValues(row: Sync_queue): JsonObject? = row.server_values?.let(::parseObject)
    fun payloadOf(row: Sync_queue): JsonObject? =
        parseObject(row.payload)?.let { JsonObject(it - BASE_KEY - FORCE_KEY) }

    /**
     * Example: {"a":"x","b":2,"c":{"d":1},"e":null} gives a→x, b→2, c→{"d":1}, e→null. Primitives
     * yield their content; objects, arrays and JSON null yield their JSON text.
     */
    private fun flatten(o: JsonObject?): Map<String, String>? =
        o?.entries?.associate { (k, v) ->
            val p = v as? JsonPrimitive
            k to (if (p?.content == null || p.content == "null") v.toString() else p.content)
        }

    fun serverFields(row: Sync_queue) = flatten(serverValues(row))
    fun payloadFields(row: Sync_queue) = flatten(payloadOf(row))

    /** Retouches d'un texte de correction — les champs numériques redeviennent des nombres. */
    fun correctFields(id: Long, changes: Map<String, String>): String? {
        val map = LinkedHashMap<String, JsonElement>()
        for ((key, raw) in changes) {
            val trimmed = raw.trim()
            val number = trimmed.replace(',', '.').toDoubleOrNull()
            map[key] = if (key in NUMERIC_FIELDS && number != null) JsonPrimitive(number)
                       else JsonPrimitive(trimmed)
        }
        return correct(id, map)
    }

    /**
     * Synchronise les tables demandées. Les pages sont demandées avec le
     * curseur serveur tant que le serveur annonce une suite ; la borne n'est
     * mémorisée qu'après réception de toutes les pages et écriture complète
     * de la table.
     */
    suspend fun pull(entities: List<String>): Int = syncMutex.withLock {
      withContext(Dispatchers.Default) {
        // Unlike sync, this does not refresh the manifest or filter entities, and pull errors
        // propagate.
        pullInternal(entities, dataContext, replace = false)
      }
    }

    private suspend fun pullInternal(
        entities: List<String>,
        context: String,
        replace: Boolean,
    ): Int {
        var total = 0
        for (entity in entities) {
            requireContext(context)
            val meta = queries.getMeta(entity, context).executeAsOneOrNull()
            // A full download starts from 0 when replacing or when the table has no metadata yet.
            val since = if (replace || meta == null) 0L else meta.last_sync ?: 0L
            var nextTs = 0L
            var cursor: JsonObject? = null
            var protocol: Int? = null
            // Records are keyed by identifier. A record seen again on a later page overwrites the
            // earlier one but keeps its original position in the map.
            val records = LinkedHashMap<String, JsonObject>()
            var offset = 0

            var complete = false
            var page = 0
            // At most 200 pages of 1,000 records, or 200,000 rows per table. Reaching the limit
            // leaves complete false and fails the table.
            while (page < MAX_PAGES) {
                requireContext(context)
                val response = api.syncPull(
                    since,
                    listOf(entity),
                    offset,
                    PAGE_SIZE,
                    nextTs.takeIf { it > 0L },
                    cursor,
                ).getOrThrow()
                requireContext(context)
                if (page == 0) protocol = response.protocolVersion
                // The protocol version from page 0 must hold for every later page.
                check(protocol != null && protocol == response.protocolVersion) {
                    "Le contrat de pagination a changé pendant le téléchargement."
                }
                val list = response.tables[entity]
                    ?: error("L’API n’a pas retourné l’entité demandée.")
                for (record in list) {
                    records[
                        idOf(record, entity)
                            ?: error("Un enregistrement n’a pas d’identifiant.")
                    ] = record
                }
                if (page == 0) nextTs = response.nextTimestamp
                // From protocol 2 on, the page-0 nextTimestamp must be positive and repeated on
                // every page. Older protocols are not checked.
                check(
                    response.protocolVersion < 2 ||
                        nextTs > 0L && nextTs == response.nextTimestamp,
                ) { "La borne de téléchargement a changé." }
                // Une réponse serveur antérieure n'expose pas `more`. Avec une
                // page pleine, considérer cette absence comme « terminé » peut
                // silencieusement tronquer : fail closed et obtenir le MAJ.
                if (response.more[entity] != true) {
                    // Without a more flag for the entity, the end is accepted only for a short
                    // page. Example: no flag with 400 records completes the table, but no flag
                    // with 1,000 records fails.
                    check(
                        response.more.containsKey(entity) ||
                            list.size < PAGE_SIZE,
                    ) { "L’API ne fournit pas la pagination nécessaire. Mise à jour du serveur requise." }
                    complete = true
                    break
                }
                // A page that claims more data must not be empty, or the offset would never
                // advance.
                check(list.isNotEmpty()) { "Page vide alors que le serveur annonce une suite." }
                if (response.protocolVersion >= 2) {
                    val next = response.nextCursor[entity]
                        ?: error("Le curseur de pagination est absent.")
                    // Under protocol 2 the cursor must change each page. Older protocols advance
                    // only by offset, which grows for every protocol.
                    check(next != cursor) { "Le curseur de pagination ne progresse pas." }
                    cursor = next
                }
                offset += list.size
                page++
            }
            check(complete) {
                "Téléchargement incomplet : le curseur précédent est conservé."
            }

            requireContext(context)
            // REPLACE, écritures et curseur forment une seule unité de cohérence.
            db.transaction {
                if (replace) queries.clearEntity(entity, context)
                for ((id, record) in records) {
                    queries.upsertEntity(
                        entity, id, strOf(record, "annee"),
                        json.encodeToString(JsonObject.serializer(), record),
                        strOf(record, "updated_at"), context,
                    )
                }
                // The stored bound is nextTs when positive, otherwise the previous since. A server
                // that sends no timestamp therefore never moves the bound. The last updated_at
                // follows map order, and the count is read after the upserts.
                queries.upsertMeta(
                    entity, nextTs.takeIf { it > 0L } ?: since,
                    records.values.lastOrNull()?.let { strOf(it, "updated_at") },
                    queries.countEntities(entity, context).executeAsOne(), context,
                )
            }
            total += records.size
        }
        return total
    }

    /** Champ identifiant d'une entité, tel qu'appris dans le manifeste. */
    fun idFieldOf(entity: String): String? = idFields[entity]

    /**
     * The manifest's field is tried first. If it is absent or blank, the fixed keys are tried in
     * the order listed. The value must be a primitive that is not blank and not "null".
     */
    private fun idOf(rec: JsonObject, entity: String): String? {
        idFields[entity]?.let { field -> strOf(rec, field)?.let { return it } }
        return listOf(
            "id", "matricule", "code",
            "codeCours", "codeClasse",
            "codeSalle", "CodPeriode",
            "idinscription", "IdAttrib",
        ).firstNotNullOfOrNull { key -> strOf(rec, key) }
    }
    private fun strOf(rec: JsonObject, key: String): String? = rec[key]?.let(::contentOf)?.usable()
    /**
     * Non-primitive elements give null instead of throwing.
     */
    private fun contentOf(element: JsonElement): String? = try {
        element.jsonPrimitive.content
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    private fun String.usable(): String? = takeIf { it.isNotBlank() && it != "null" }

    companion object {
        /**
         * 30 days, or 2,592,000,000 ms.
         */
        private const val KEEP_HISTORY_MS = 30L * 24 * 60 * 60 * 1000

        private const val PAGE_SIZE = 1_000
        private const val MAX_PAGES = 200
        /**
         * A batch doubles on success, 50 → 100 → 200 → 400, and is quartered on transient errors
         * down to 5.
         */
        private const val START_BATCH = 50
        private const val MAX_BATCH = 400
        private const val MIN_BATCH = 5
        private val NUMERIC_FIELDS = setOf(
            "cote", "montant_paye", "ponderation", "niveau_gravite", "mention",
        )

        /**
         * List order sets precedence when a conflict carries more than one of these keys.
         */
        private val SERVER_VALUE_KEYS = listOf(
            "serveur", "actuel", "server", "current", "valeurs", "values",
        )

        /** Politique d'accès persistée (reprise hors-ligne) — sérialiseur JSON. */
        private val ACCESS_SERIALIZER =
            MapSerializer(String.serializer(), SyncAccessDto.serializer())

        /** Raisons de conflit. */
        val CONFLICT_REASONS = setOf("modifie_ailleurs")

        /** Raisons retentables après correction. */
        val RETRYABLE_REASONS = setOf(
            "eval_locked", "table_absente", "sync_upgrade_required",
            "transaction_required", "db_error", "forbidden", "forbidden_role",
            "not_your_course", "rejected", "blocked",
        )

        /**
         * These reserved payload keys live in the stored queue row and are removed by toOperation
         * and payloadOf.
         */
        const val BASE_KEY = "__base"
        const val FORCE_KEY = "__force"

        /** Message de conflit centralisé, avec repli sur le message serveur. */
        fun conflictMessage(reason: String?, serverMessage: String? = null): String {
            val s = when (reason) {
                "eval_locked" -> "La saisie des notes est verrouillée par la direction pour cette période."
                "montant_superieur" -> "Le montant dépasse le reste dû de l’élève."
                "depasse_reste" -> "Le montant dépasse le reste dû de l’élève."
                "montant_invalide" -> "Le montant du paiement est invalide (zéro ou négatif)."
                "modifie_ailleurs" -> "Cette donnée a été modifiée sur un autre appareil ou au bureau depuis votre lecture. Choisissez la version à garder."
                "entity_not_writable" -> "Votre rôle ne permet pas cette saisie."
                "table_absente" -> "Le serveur de l’école doit être mis à jour avant cet envoi. Votre saisie est conservée."
                "sync_upgrade_required" -> "Le serveur de l’école doit être mis à jour avant cet envoi. Votre saisie est conservée."
                "transaction_required" -> "Le serveur de l’école doit être mis à jour avant cet envoi. Votre saisie est conservée."
                "db_error" -> "L’école n’a pas pu enregistrer cette saisie (donnée incomplète ou incohérente). Vérifiez-la avant de réessayer."
                "forbidden_role" -> "Votre rôle ne permet pas cette saisie."
                "forbidden" -> "Votre rôle ne permet pas cette saisie."
                "hors_portee" -> "Cette donnée appartient à un autre établissement de votre complexe."
                "not_your_course" -> "Ce cours n’est pas attribué à votre compte."
                "invalid_operation" -> "Saisie incomplète : l’envoi ne peut pas être identifié."
                "invalid_operation_id" -> "Saisie incomplète : l’envoi ne peut pas être identifié."
                "duplicate_operation" -> "Cet identifiant d’envoi est déjà associé à une autre saisie. Corrigez ou renvoyez-la."
                else -> null
            }
            val base = s ?: (
                if (serverMessage.isNullOrBlank()) "L’établissement n’a pas accepté cette opération. Vérifiez les données avant de réessayer."
                else serverMessage
            )
            // Ajoute le message serveur au message central seulement s'il
            // apporte quelque chose de nouveau (évite le double « «X» X » quand
            // le serveur renvoie déjà notre phrase).
            return if (reason == null || serverMessage.isNullOrBlank()
                || base.contains(serverMessage) || reason == "modifie_ailleurs"
            ) base else "$base\n« $serverMessage »"
        }
    }
}
