/*
 * Runs one background sync pass. It resolves its dependencies from Koin, syncs every entity for
 * roles other than student or parent, then replays offline grade entries, polls push notifications
 * and checks for a ready OTA update. Only the entity sync sets the WorkManager result. The three
 * later steps swallow ordinary errors but rethrow cancellation so a stopped worker ends promptly.
 */
package com.dortarel.edumanage.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.data.update.ReadyUpdate
import com.dortarel.edumanage.platform.UpdateInstallReceiver
import java.util.concurrent.CancellationException
import org.koin.core.context.GlobalContext

/**
 * Worker de synchronisation en arrière-plan (WorkManager).
 *
 * Réutilise le [SyncEngine] déjà branché dans Koin — le worker résout tout
 * via `GlobalContext.getOrNull()` et demande un `retry()` si Koin n'est pas prêt.
 *
 * Inerte tant que l'app n'est pas connectée ou configurée : on retourne alors
 * `success()` sans appeler le réseau.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // If Koin has not been started in this process yet, retry asks WorkManager to run the work
        // again later instead of failing it.
        val koin = GlobalContext.getOrNull() ?: return Result.retry()
        val prefs = koin.get<AppPreferences>()
        if (!prefs.isLoggedIn || !prefs.isConfigured) return Result.success()

        // Comptes « écoute seule » (élève, parent) : on saute la synchro et le
        // push de saisies.
        val listenerOnly = prefs.userRole in setOf("student", "parent")
        // Listener-only roles skip the entity sync and the grade replay, but still get push
        // polling and the update check below.
        val result = if (listenerOnly) {
            Result.success()
        } else {
            // A sync failure maps to retry and success to success. The value is held and returned
            // only after the best-effort steps have run.
            koin.get<SyncEngine>()
                .sync(SyncEntities.ALL)
                .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
        }

        // Saisies de notes offline, s'il en reste : on les rejoue vers le
        // backend en arrière-plan. Best-effort, hors résultat.
        if (!listenerOnly) try {
            val repo = koin.get<SaisieNotesRepository>()
            // The replay is skipped when the offline queue is empty.
            if (repo.pendingCount() > 0) repo.syncAll()
        } catch (ce: CancellationException) {
            // Cancellation must propagate, otherwise the catch below would hide a WorkManager
            // stop.
            throw ce
        } catch (_: Exception) {
            // échec ignoré : n'affecte pas le résultat de la synchro
        }

        // Push : interroge le backend et affiche les notifications locales
        // correspondantes. Best-effort, avalé : un échec n'affecte jamais le
        // résultat de la synchro.
        try {
            koin.get<PushService>().pollAndNotify()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
        }

        // MAJ OTA automatique : si une mise à jour est prête, on affiche la
        // notif « MAJ prête ». JAMAIS d'install silencieux : on notifie,
        // l'utilisateur choisit.
        try {
            val service = koin.get<AppUpdateService>()
            val ready = service.runAutomatic()
            // A null result means no update is ready. Otherwise the user is only notified and
            // never gets a silent install.
            if (ready != null) UpdateInstallReceiver.notifyReady(applicationContext, ready.versionName)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
        }

        return result
    }
}
