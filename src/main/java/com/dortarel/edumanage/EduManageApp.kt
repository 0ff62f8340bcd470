/*
 * Sets up the process-wide application. It records uncaught crashes into private SharedPreferences
 * for CrashGuard, starts a fresh Koin graph, and watches the default network so that regaining
 * connectivity triggers a delayed refresh and sync. The crash recorder is installed first, so it
 * covers everything that runs afterwards. Later work reaches dependencies only through
 * GlobalContext.getOrNull(), so if Koin failed to start those paths do nothing and startupError
 * holds the message instead. The class also supplies Coil's singleton image loader.
 */
package com.dortarel.edumanage

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.crossfade
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.data.sync.SyncReport
import com.dortarel.edumanage.data.sync.SyncScheduler
import com.dortarel.edumanage.di.sharedModule
import com.dortarel.edumanage.platform.AndroidRuntime
import com.dortarel.edumanage.platform.DatabaseDriverFactory
import com.dortarel.edumanage.platform.SecureStorage
import com.dortarel.edumanage.ui.crash.CrashGuard
import com.dortarel.edumanage.ui.crash.CrashReport
import com.dortarel.edumanage.ui.native_.AppRefresh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class EduManageApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        AndroidRuntime.setAppContext(this)
        installCrashRecorder()
        try {
            // Koin ne doit pas être démarré deux fois dans le même process : on repart d'un état
            // propre, le startKoin() suivant reconstruit un graphe frais.
            if (GlobalContext.getOrNull() != null) {
                stopKoin()
            }
            // Platform dependencies need a Context, so they are built here and passed into
            // sharedModule rather than resolved inside it.
            startKoin {
                androidContext(this@EduManageApp)
                modules(sharedModule(DatabaseDriverFactory(this@EduManageApp), SecureStorage(this@EduManageApp)))
            }
            Log.i(TAG, "Koin started")
            // Dès qu'on repasse en ligne : sync immédiate des saisies en attente.
            watchNetworkReturn()
        } catch (t: Throwable) {
            // Un échec d'init Koin doit être visible, pas un crash nu.
            Log.e(TAG, "Koin init failed", t)
            // Falls back to the exception's class name, then to a fixed text, so startupError is
            // never null after a failure; an IllegalStateException with no message stores
            // "IllegalStateException".
            startupError = t.message ?: t::class.simpleName ?: "Koin init failed"
        }
    }

    /**
     * Détection « le réseau revient » → déclenche une sync comme à l'ouverture de l'appli.
     * Callback process-wide (vit autant que l'app) ; debounce de 2,5 s.
     */
    private fun watchNetworkReturn() {
        // Without a ConnectivityManager nothing is watched, and reconnecting never triggers a
        // sync.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // Resolved on every use and wrapped in runCatching, so a missing Koin graph or binding
        // yields null and the callback becomes a no-op.
        fun scheduler(): SyncScheduler? = runCatching {
            GlobalContext.getOrNull()?.get<SyncScheduler>()
        }.getOrNull()
        // SupervisorJob keeps one failed sync from cancelling later launches, and the scope is
        // never cancelled, like the callback itself.
        val scope = CoroutineScope(
            SupervisorJob() +
                Dispatchers.IO
        )
        // Holds the single delayed sync still waiting, which each onAvailable replaces to debounce
        // bursts.
        var pending: Job? = null
        // Seeds the scheduler with the current state: online only when the active network reports
        // the INTERNET capability, and no active network gives false.
        runCatching {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            scheduler()
                ?.onNetwork(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                scheduler()?.onNetwork(false)
            }

            override fun onAvailable(network: Network) {
                scheduler()?.onNetwork(true)
                // Cancelling the previous job restarts the 2.5 s wait, so two onAvailable calls 1
                // s apart produce one sync, 2.5 s after the second.
                pending?.cancel()
                pending = scope.launch {
                    delay(2500)
                    AppRefresh.bump() // données du même coup (comme à l'ouverture)
                    // Sync immédiate (hors élèves et parents), puis signale au serveur le nombre
                    // de notes envoyées.
                    try {
                        val k = GlobalContext.getOrNull() ?: return@launch
                        val prefs = k.get<AppPreferences>()
                        // Signed-out users, students and parents get only the refresh above, not
                        // the sync.
                        if (!prefs.isLoggedIn || prefs.userRole in setOf("student", "parent")) return@launch
                        k.get<SyncScheduler>().trigger()
                        val repo = k.get<SaisieNotesRepository>()
                        // Runs only when grade entries are waiting. The result of syncAll is
                        // reported as the note count, only when positive, with zero dead letters
                        // and no error.
                        if (repo.pendingCount() > 0) {
                            val n = repo.syncAll()
                            if (n > 0) {
                                k.get<PushService>().syncReport(
                                    SyncReport(
                                        sent = mapOf("note" to n),
                                        refused = 0,
                                        refusedReason = null
                                    )
                                )
                            }
                        }
                    } catch (t: Throwable) {
                        // Any failure, including a missing binding, is logged, and the entries
                        // wait for the next reconnection or trigger.
                        Log.w(TAG, "network return sync skipped", t)
                    }
                }
            }
        }
        // If registration throws, the app keeps running without reconnection-triggered syncs.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onFailure { Log.w(TAG, "network callback unavailable", it) }
    }

    /**
     * Handler JVM global : persiste tout crash (tous threads) avant l'arrêt du process, puis
     * délègue au handler précédent. CrashGuard lit puis efface le rapport au lancement suivant.
     * SharedPreferences = durable sans coroutine.
     */
    private fun installCrashRecorder() {
        val prefs = getSharedPreferences("edumanage_crash", MODE_PRIVATE)
        // Kept so that the previous handler still runs after the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Caps the stored trace at 12,000 characters and the error line at 500 so the
                // preferences entry stays bounded.
                val trace = Log.getStackTraceString(error).take(12_000)
                val version = runCatching {
                    packageManager.getPackageInfo(packageName, 0).versionName
                }.getOrNull().orEmpty()
                // Each crash overwrites the same keys, so only the latest report survives until it
                // is cleared.
                prefs.edit()
                    .putString("screen", CrashGuard.currentScreen)
                    .putString("error", ("${error.javaClass.simpleName}: ${error.message.orEmpty()}").take(500))
                    .putString("trace", trace)
                    .putString("version", version)
                    .putLong("at", System.currentTimeMillis())
                    .commit() // sync : on veut écrire AVANT que le process meure
            }
            // Called even when the write failed, because runCatching swallows any error from
            // recording.
            previous?.uncaughtException(thread, error)
        }
        // The stored trace marks a pending report: with no trace there is nothing to show,
        // whatever the other keys hold.
        CrashGuard.readPending = {
            val trace = prefs.getString("trace", null)
            if (trace == null) {
                null
            } else {
                // Missing values become empty text and time 0, and a blank screen name becomes
                // "inconnu".
                CrashReport(
                    screen = prefs.getString("screen", null).orEmpty().ifBlank { "inconnu" },
                    error = prefs.getString("error", null).orEmpty(),
                    trace = trace,
                    at = prefs.getLong("at", 0L),
                    version = prefs.getString("version", null).orEmpty()
                )
            }
        }
        // Uses apply() because the process keeps running after the report is cleared.
        CrashGuard.clearPending = { prefs.edit().clear().apply() }
    }

    /**
     * Registers the Ktor fetcher for Uri data so Coil can load remote images, with crossfade on
     * for every request.
     */
    override fun newImageLoader(context: Context): ImageLoader = ImageLoader.Builder(context)
        .components { add(KtorNetworkFetcherFactory(), Uri::class) }
        .crossfade(true)
        .build()

    companion object {
        private const val TAG = "EduManageApp"

        /** Set if Koin init throws. */
        var startupError: String? = null
    }
}
