/*
 * Drains the SyncEngine outbox and then syncs pending grade entries in the background, only for
 * logged-in, configured users other than students and parents, relaying grade totals through
 * onReport and asking WorkManager to retry while work remains.
 */
package com.dortarel.edumanage.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.prefs.AppPreferences
import java.util.concurrent.CancellationException
import org.koin.core.context.GlobalContext

/**
 * Pousse en arrière-plan les opérations locales non encore envoyées
 * ainsi que les saisies de notes en attente.
 */
class PushWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return try {
            // Without a started Koin context nothing can be resolved, so the run is retried rather
            // than failed.
            val koin = GlobalContext.getOrNull() ?: return Result.retry()
            val prefs = koin.scopeRegistry.rootScope.get<AppPreferences>()
            if (!prefs.isLoggedIn || !prefs.isConfigured) return Result.success()
            if (prefs.userRole in setOf("student", "parent")) return Result.success()
            val engine = koin.scopeRegistry.rootScope.get<SyncEngine>()
            // Pousse la file, au plus 5 tours.
            var rounds = 0
            // The cap of five push rounds keeps the loop finite when pushes leave items unsent;
            // leftovers lead to a retry below.
            while (engine.unsentCount() > 0 && rounds < 5) { engine.push(); rounds++ }

            // Saisie des notes hors ligne : synchroniser les saisies non envoyées.
            val notesRepo = koin.scopeRegistry.rootScope.get<SaisieNotesRepository>()
            if (notesRepo.pendingCount() > 0) {
                val synced = notesRepo.syncAll()
                if (synced > 0) {
                    // Relaie le total des notes envoyées via onReport.
                    runCatching {
                        engine.onReport?.invoke(SyncReport(mapOf("note" to synced), 0, null))
                    }
                }
            }

            // Réessaie si la file SyncOutbox n'est pas vide ou si des saisies
            // de notes restent en attente après un échec réseau.
            val queueEmpty = engine.unsentCount() == 0L &&
                (notesRepo.pendingCount() <= 0 || !notesRepo.lastFailureWasNetwork())
            // Example: outbox empty with 3 grades still pending after a non-network failure
            // returns success; after a network failure it retries.
            if (queueEmpty) Result.success() else Result.retry()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a retry.
            throw e
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
