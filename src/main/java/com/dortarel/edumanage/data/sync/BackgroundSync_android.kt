/*
 * Schedules background work with WorkManager: a periodic SyncWorker and a one-shot PushWorker,
 * each under its own unique name and each requiring a connected network. Scheduling also starts
 * the sleep guard when the preference is on, and cancelling stops it. Every entry point does
 * nothing when AndroidRuntime has no app context. The Koin lookups are skipped when no Koin
 * context exists.
 */
package com.dortarel.edumanage.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AndroidRuntime
import com.dortarel.edumanage.platform.SleepGuardController
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext

/**
 * The unique names make repeated calls replace or keep the existing work instead of stacking
 * duplicates.
 */
private const val WORK_NAME = "edumanage-sync"
private const val PUSH_WORK_NAME = "edumanage-push"

fun scheduleBackgroundSync(intervalMinutes: Int) {
    val ctx: Context = AndroidRuntime.appContext ?: return
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    val request = PeriodicWorkRequestBuilder<SyncWorker>(
        intervalMinutes.coerceAtLeast(15).toLong(),
        TimeUnit.MINUTES,
    )
        .setConstraints(constraints)
        .build()
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
        WORK_NAME,
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
    GlobalContext.getOrNull()?.get<AppPreferences>()?.let { prefs ->
        if (prefs.sleepGuardEnabled) {
            GlobalContext.getOrNull()?.get<SleepGuardController>()?.start()
        }
    }
}

fun cancelBackgroundSync() {
    AndroidRuntime.appContext?.let { ctx ->
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        GlobalContext.getOrNull()?.get<SleepGuardController>()?.stop()
    }
}

/** Envoi de la file en arrière-plan ([PushWorker]) dès que le réseau le permet ; une seule demande à la fois. */
fun requestBackgroundPush() {
    val ctx: Context = AndroidRuntime.appContext ?: return
    val request = OneTimeWorkRequestBuilder<PushWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    // With KEEP, a push that is already queued or running stays, and the new request is dropped.
    WorkManager.getInstance(ctx).enqueueUniqueWork(PUSH_WORK_NAME, ExistingWorkPolicy.KEEP, request)
}
