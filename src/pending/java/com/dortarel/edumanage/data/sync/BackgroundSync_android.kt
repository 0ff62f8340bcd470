package com.dortarel.edumanage.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AndroidRuntime
import com.dortarel.edumanage.platform.SleepGuardController
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext

private const val WORK_NAME = "edumanage-sync"

actual fun scheduleBackgroundSync(intervalMinutes: Int) {
    // Without an application context nothing is scheduled.
    val ctx: Context = AndroidRuntime.appContext ?: return
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    // WorkManager's minimum periodic interval is 15 minutes, so shorter values are raised to it.
    val request = PeriodicWorkRequestBuilder<SyncWorker>(
        intervalMinutes.coerceAtLeast(15).toLong(),
        TimeUnit.MINUTES,
    )
        .setConstraints(constraints)
        .build()
    // UPDATE keeps the one named job and applies the new interval, rather than adding a second
    // job.
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
        WORK_NAME,
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
    // Koin may not be started yet. The sleep guard runs only when its preference is on.
    GlobalContext.getOrNull()?.get<AppPreferences>()?.let { prefs ->
        if (prefs.sleepGuardEnabled) {
            GlobalContext.getOrNull()?.get<SleepGuardController>()?.start()
        }
    }
}

actual fun cancelBackgroundSync() {
    AndroidRuntime.appContext?.let { ctx ->
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        GlobalContext.getOrNull()?.get<SleepGuardController>()?.stop()
    }
}
