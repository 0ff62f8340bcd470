/*
 * Gates sync pulls behind a mutex so concurrent callers run one at a time. runIfStale skips the
 * pull when all of these hold: the data context is unchanged, the last run covered every requested
 * entity, the engine reports no error and nothing pending, and less than 30 seconds have passed.
 * Otherwise it repairs broken entities for the current school year and then syncs. The per-area
 * helpers only pick a fixed entity list.
 */
package com.dortarel.edumanage.data.sync

import com.dortarel.edumanage.data.repository.DataRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/** Runs targeted sync pulls at most once per data scope and cooldown window. */
class AutoSyncCoordinator(
    private val sync: SyncEngine,
    private val repo: DataRepository,
) {
    /**
     * Guards the last* fields below, which are read and written only while the lock is held.
     */
    private val mutex = Mutex()
    private var lastContext: String? = null
    private var lastRunAt = 0L
    private var lastEntities: Set<String> = emptySet()

    suspend fun runIfStale(
        entities: List<String> = SyncEntities.STARTUP,
        force: Boolean = false,
    ): Result<SyncSummary?> = mutex.withLock {
        val now = Clock.System.now().toEpochMilliseconds()
        val ctx = sync.dataContext
        // The check is a subset test. For example, if the last run covered notes and students, a
        // request for notes alone hits, but a request for finance misses.
        val hit = lastEntities.containsAll(entities)
        if (!force &&
            ctx == lastContext &&
            hit &&
            sync.state.value.error == null &&
            sync.pendingCount() == 0L &&
            now - lastRunAt < MIN_INTERVAL_MS
        ) {
            // This returns the engine's stored summary, which can be null.
            return Result.success(sync.state.value.lastSummary)
        }
        try {
            val sy = repo.schoolYearForData()
            val broken = repo.entitiesNeedingRepair(sy)
            if (broken.isNotEmpty()) sync.resetAndPull(broken)
            val summary = sync.sync(entities).getOrThrow()
            // The timestamp is taken after the sync finishes, so the 30-second window counts from
            // the end of the run.
            lastRunAt = Clock.System.now().toEpochMilliseconds()
            lastContext = ctx
            // The set is replaced rather than merged, so a narrower run shrinks what later calls
            // count as covered.
            lastEntities = entities.toSet()
            Result.success(summary)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun syncNotes(force: Boolean = false) =
        runIfStale(SyncEntities.NOTES, force)

    suspend fun syncPresences(force: Boolean = false) =
        runIfStale(SyncEntities.PRESENCES, force)

    suspend fun syncStudents(force: Boolean = false) =
        runIfStale(SyncEntities.STUDENTS, force)

    suspend fun syncBulletins(force: Boolean = false) =
        runIfStale(SyncEntities.BULLETINS, force)

    suspend fun syncFinance(force: Boolean = false) =
        runIfStale(SyncEntities.FINANCE, force)

    companion object {
        private const val MIN_INTERVAL_MS = 30_000L
    }
}
