/*
 * Keeps local changes and the server in step on a shared background scope, and publishes progress
 * through the health flow. A repository enqueue triggers a debounced push, a one-minute loop runs
 * pull cycles, and a failed flush arms a single backoff retry. When a flush succeeds or the
 * network comes back, the backoff counter is cleared. Every path checks canSync first, and a mutex
 * makes sure only one flush runs at a time.
 */
package com.dortarel.edumanage.data.sync

import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.network.userFacingMessage
import com.dortarel.edumanage.data.prefs.AppPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * Drives the cloud↔mobile loop end-to-end and exposes health to the UI.
 *
 *  - push: every [requestPush] (debounced ~1.5s) while logged in + configured.
 *  - scheduled pull: every [INTERVAL_MS] (1 min) while the app lives.
 *  - retry: on failure, exponential backoff 5s → 5min (reset on success).
 *  - online: a reconnect flushes immediately.
 *  - student/parent: the whole loop is silenced.
 */
class SyncScheduler(
    private val sync: SyncEngine,
    private val auto: AutoSyncCoordinator,
    private val prefs: AppPreferences,
    /** Optional offline grade outbox, flushed along with the change-log. */
    private val saisie: SaisieNotesRepository? = null,
) {
    /**
     * SupervisorJob keeps one failed child, such as a retry, from cancelling the loop or other
     * pending jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loop: Job? = null
    private var pushJob: Job? = null
    private var retryJob: Job? = null
    /**
     * Serialises flushes from requestPush, trigger and retries so the change-log and grade outbox
     * are never pushed twice at once.
     */
    private val flushMutex = Mutex()

    private val _health = MutableStateFlow(SyncHealth())
    val health: StateFlow<SyncHealth> = _health

    init {
        // Any change enqueued by a repository kicks a debounced push.
        sync.onEnqueue = { requestPush() }
    }

    /**
     * Read each time it is used, so a logout or role change takes effect on the next check without
     * restarting anything.
     */
    private val canSync: Boolean
        get() = prefs.isLoggedIn && prefs.isConfigured &&
            prefs.userRole !in setOf("student", "parent")

    fun start() {
        // Calling start twice while the loop runs does nothing.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                runCycle(force = false)
                delay(INTERVAL_MS)
            }
        }
    }

    fun stop() {
        // Only the jobs are cancelled, not the scope, so start, trigger and requestPush still work
        // after stop.
        loop?.cancel(); loop = null
        pushJob?.cancel(); pushJob = null
        retryJob?.cancel(); retryJob = null
        _health.value = _health.value.copy(attempt = 0, nextRetryAt = null)
    }

    /** Forces a full cycle immediately (pull fresh + retry pending). */
    fun trigger() {
        scope.launch { flush(); runCycle(force = true) }
    }

    /** Connectivity transition from the platform watcher. Flush on reconnect. */
    fun onNetwork(available: Boolean) {
        // The old value is read before the update so that only a change from offline to online
        // counts as a reconnect.
        val wasOnline = _health.value.online
        _health.value = _health.value.copy(online = available)
        if (available && !wasOnline) {       // offline → online transition
            retryJob?.cancel(); retryJob = null
            _health.value = _health.value.copy(attempt = 0, nextRetryAt = null)
            trigger()
        }
    }

    /** Debounced push after a local change. */
    fun requestPush() {
        // Each call cancels the pending push, so several changes within 1.5 s lead to a single
        // flush.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(PUSH_DELAY_MS)
            if (!canSync) return@launch
            // Opportunistic background flush; failures are ignored.
            runCatching { requestBackgroundPush() }
            flush()
        }
    }

    /** Pushes the outbox now. Returns true on success-or-nothing-to-send. */
    suspend fun flush(): Boolean = flushMutex.withLock {
        // Returns true when syncing is off, so callers never see a failure and no retry is armed.
        if (!canSync) return@withLock true
        var ok = true
        var err: String? = null
        try {
            if (sync.unsentCount() > 0) sync.push()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ok = false
            err = e.userFacingMessage()
        }
        // Flush the offline grade outbox too.
        saisie?.let { repo ->
            if (repo.pendingCount() > 0) {
                try {
                    val flushed = repo.syncAll()
                    // Report the pushed grade count through the engine's report callback.
                    if (flushed > 0) {
                        runCatching {
                            sync.onReport?.invoke(SyncReport(mapOf("note" to flushed), 0, null))
                        }
                    }
                    // Grades left pending count as a failure only when the last failure was a
                    // network error.
                    if (repo.pendingCount() > 0 && repo.lastFailureWasNetwork()) {
                        ok = false
                        // Keeps the first error message, so a change-log error takes priority over
                        // this one.
                        if (err == null) err = "Notes en attente : école injoignable."
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ok = false
                    if (err == null) err = e.userFacingMessage()
                }
            }
        }
        if (ok) {
            retryJob?.cancel(); retryJob = null
            _health.value = _health.value.copy(
                attempt = 0, nextRetryAt = null, lastFailure = null,
                lastSentAt = Clock.System.now().toEpochMilliseconds(),
            )
            true
        } else {
            scheduleRetry(err)
            false
        }
    }

    private fun scheduleRetry(failure: String?) {
        val attempt = _health.value.attempt
        // The delay doubles with each attempt and is capped: attempt 0 gives 5 s, 1 gives 10 s, 3
        // gives 40 s, 5 gives 160 s, and 6 or more gives 320 s, capped to 300 s. The minOf also
        // keeps the shift small.
        val backoff = (BASE_RETRY_MS shl minOf(attempt, 6)).coerceAtMost(MAX_RETRY_MS)
        val next = Clock.System.now().toEpochMilliseconds() + backoff
        _health.value = _health.value.copy(
            attempt = attempt + 1, nextRetryAt = next, lastFailure = failure,
        )
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(backoff)
            // Clearing retryJob before flush means a new failure inside flush, which calls
            // scheduleRetry, cannot cancel the running coroutine.
            retryJob = null
            if (canSync) flush()
        }
    }

    private suspend fun runCycle(force: Boolean) {
        if (!canSync) return
        val result = runCatching { auto.runIfStale(SyncEntities.ALL, force) }
        // A failure can show up in two ways: runIfStale throws, or it returns a Result that holds
        // an exception.
        val failed = result.exceptionOrNull() != null ||
            result.getOrNull()?.exceptionOrNull() != null
        // Nothing is done if a retry is already armed, so the one-minute loop cannot keep
        // restarting the backoff. A failure with nothing queued is left for the next cycle.
        if (failed && sync.unsentCount() > 0 && _health.value.nextRetryAt == null) {
            // Work is queued but the cycle failed → arm the backoff retry.
            val err = (result.exceptionOrNull() ?: result.getOrNull()?.exceptionOrNull())
                ?.userFacingMessage()
            scheduleRetry(err)
        }
    }

    companion object {
        private const val INTERVAL_MS = 60_000L
        private const val PUSH_DELAY_MS = 1_500L
        private const val BASE_RETRY_MS = 5_000L
        private const val MAX_RETRY_MS = 5L * 60L * 1000L
    }
}
