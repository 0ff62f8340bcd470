/*
 * Keeps a foreground service alive so school alerts arrive while no screen of the app is shown.
 * onCreate promotes the service to the foreground, takes a partial wake lock, and starts two loops
 * on one IO scope. The first loop runs a data sync every five minutes through runSyncCycle. The
 * second loop checks every three seconds and opens the PushService realtime stream whenever no
 * activity is current. Both loops read AppPreferences from Koin and stop or back off when the user
 * is logged out or the feature is off, while isRunning tracks the span from onCreate to onDestroy.
 */
package com.dortarel.edumanage.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncEntities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Notifications instantanees full-platform :
 *  - Canal Realtime -> PushService tant qu'aucune activite n'est au premier plan
 *  - Sync background toutes les 5 min (hors eleves/parents)
 *  - WakeLock partiel pour que, meme ecran eteint, le Realtime reste ACTIF
 * Pour eleves/parents : uniquement le Realtime.
 */
class SleepGuardService : Service() {
    /**
     * The SupervisorJob keeps a failure in one loop from cancelling the other loop sharing this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the sync loop; the realtime loop is launched without keeping its Job.
     */
    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        val notification = buildNotification()
        // The foreground type depends on the API level: remote messaging from 34, data sync from
        // 29 to 33, and no type (0) below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceCompat.startForeground(this, NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceCompat.startForeground(this, NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ServiceCompat.startForeground(this, NOTIF_ID, notification, 0)

        // PARTIAL_WAKE_LOCK : le CPU reste eveille ecran eteint -> le socket Realtime recoit
        // les evenements instantanement. Duree 12 h.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is not reference-counted, so the extra acquire in onStartCommand does not stack
        // and one release frees it; the timeout is 12 × 3600 × 1000 = 43,200,000 ms.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "edumanage:sleepguard")
            .apply { setReferenceCounted(false); runCatching { acquire(12L * 3600 * 1000) } }

        job = scope.launch {
            while (isActive) {
                val keepGoing = runSyncCycle()
                // A false result from runSyncCycle (no Koin, logged out, unconfigured or disabled)
                // shuts the whole service down.
                if (!keepGoing) { stopSelf(); return@launch }
                delay(SYNC_INTERVAL_MS)
            }
        }
        // Canal Realtime : n'ouvre le socket que si aucune activite n'est au premier plan
        // (sinon l'app gere les alertes). Re-evalue toutes les 3 s : garantit qu'il
        // couvre toujours l'ecran verrouille SANS doublon tant que l'app est au premier plan.
        scope.launch {
            while (isActive) {
                // This is null while Koin is not started, and then the loop waits 10 s before
                // checking again.
                val g = org.koin.core.context.GlobalContext.getOrNull()
                val p = g?.run { scopeRegistry.rootScope.get<AppPreferences>() }
                if (p == null || !p.isLoggedIn || !p.sleepGuardEnabled) { delay(10_000); continue }
                val active = AndroidRuntime.currentActivity != null
                // runCatching keeps an error from the stream from ending the loop, and the 3 s
                // delay follows whether streaming returned or failed.
                if (!active) runCatching {
                    val push = g!!.scopeRegistry.rootScope.get<PushService>()
                    // The condition passed in turns false once an activity becomes current or the
                    // feature is disabled.
                    push.streamRealtime { AndroidRuntime.currentActivity == null && p.sleepGuardEnabled }
                }
                delay(3_000)
            }
        }
    }

    /**
     * Returns false to stop the service and true to keep it. Students and parents return true
     * without syncing, so they rely on realtime alone.
     */
    private suspend fun runSyncCycle(): Boolean {
        val koin = org.koin.core.context.GlobalContext.getOrNull() ?: return false
        val prefs = koin.run { scopeRegistry.rootScope.get<AppPreferences>() }
        if (!prefs.isLoggedIn || !prefs.isConfigured || !prefs.sleepGuardEnabled) return false
        if (prefs.userRole in setOf("student", "parent")) return true
        // Sync errors are swallowed and the cycle still returns true, so the next attempt comes
        // five minutes later.
        runCatching { koin.run { scopeRegistry.rootScope.get<SyncEngine>().sync(SyncEntities.ALL) } }
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-acquires the lock if the 12 h timeout expired or the service was restarted, without
        // holding it twice.
        if (wakeLock?.isHeld != true) runCatching { wakeLock?.acquire(12L * 3600 * 1000) }
        return START_STICKY // redemarre apres un kill du process
    }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isRunning = false
        job?.cancel()
        scope.cancel()
        // The lock is released only while it is still held.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val channelId = "edu_sleepguard"
        val nm = getSystemService(NotificationManager::class.java)
        // Minimum importance and secret lock-screen visibility keep the required ongoing
        // notification discreet.
        NotificationChannel(channelId, "Notifications en temps réel", NotificationManager.IMPORTANCE_MIN)
            .apply {
                description = "Garde la connexion à l'école ouverte pour recevoir les alertes instantanément"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            .also { nm?.createNotificationChannel(it) }
        // If the package has no launch intent, this falls back to the explicit MainActivity class.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent().setClassName(this, "com.dortarel.edumanage.MainActivity")
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // intent on every build.
        val pi = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(com.dortarel.edumanage.shared.R.drawable.ic_notif_school)
            .setContentTitle("Notifications en temps réel actives")
            .setContentText("Paiements, absences, retards et résultats arrivent instantanément")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(pi).build()
    }

    companion object {
        private const val NOTIF_ID = 927
        private const val SYNC_INTERVAL_MS = 5 * 60_000L // filet de securite 5 min
        @Volatile var isRunning = false
    }
}
