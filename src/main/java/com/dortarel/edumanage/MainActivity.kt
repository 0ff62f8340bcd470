/*
 * Hosts the Compose UI in a single activity and ties its lifecycle to app-wide services. Resume
 * and pause publish the foreground activity and notify the app lock and refresh logic, and stop
 * may install a ready update. Incoming intents are routed to the OAuth, school-link or
 * notification handlers. Koin lookups start from GlobalContext.getOrNull(), so these hooks are
 * skipped when no graph exists.
 */
package com.dortarel.edumanage

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.update.AppUpdateService
import com.dortarel.edumanage.platform.AndroidRuntime
import com.dortarel.edumanage.platform.AppUpdateInstaller
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.ui.native_.AppRefresh
import com.dortarel.edumanage.ui.native_.NotificationLaunch
import com.dortarel.edumanage.ui.nav.SchoolLink
import com.dortarel.edumanage.ui.screens.GoogleAuthLink
import org.koin.core.context.GlobalContext

class MainActivity : FragmentActivity() {

    override fun onResume() {
        super.onResume()
        // Publie l'activité au premier plan et prévient le verrou de l'appli.
        AndroidRuntime.currentActivity = this
        GlobalContext.getOrNull()?.get<AppLockManager>()?.onAppForegrounded()
        AppRefresh.onForeground()
    }

    override fun onPause() {
        // Cleared before super.onPause, mirroring onResume, so a pausing activity is no longer
        // published as current.
        AndroidRuntime.currentActivity = null
        GlobalContext.getOrNull()?.get<AppLockManager>()?.onAppBackgrounded()
        AppRefresh.onBackground()
        super.onPause()
    }

    /**
     * Si l'appli s'arrête alors qu'une mise à jour est prête, l'installer silencieusement
     * si le réglage est actif. No-op sinon.
     */
    override fun onStop() {
        super.onStop()
        // A configuration change also stops the activity, and skipping it keeps an update from
        // installing while the user is still in the app.
        if (isChangingConfigurations) return
        GlobalContext.getOrNull()?.let { koin ->
            val prefs = koin.get<AppPreferences>()
            val installer = koin.get<AppUpdateInstaller>()
            // Needs both the user's auto-update setting and an installer able to install without
            // prompting.
            if (prefs.autoUpdate && installer.canInstallSilently()) {
                koin.get<AppUpdateService>().installReady()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Retire FLAG_SECURE avant super.onCreate : captures d'écran et aperçu des Récents autorisés.
        try {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        } catch (t: Throwable) {
            Log.w("EduManage", "clear FLAG_SECURE skipped", t)
        }
        try {
            enableEdgeToEdge()
        } catch (t: Throwable) {
            // Isolate device-specific edge-to-edge quirks so they can't kill the Activity
            // before setContent.
            Log.w("EduManage", "enableEdgeToEdge skipped", t)
        }
        super.onCreate(savedInstanceState)
        // Lancement via un lien ou une notification : mémorise quoi ouvrir.
        if (savedInstanceState == null) handleNotificationIntent(intent)
        setContent { App() }
    }

    /** L'appli était déjà ouverte : le lien ou la notification arrive via ce nouvel intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this new intent, so later reads see the same object
        // that is consumed below.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Checks three cases in order and stops at the first match; any other intent is left
     * untouched.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        val data = intent?.data
        // Callback OAuth Google : « edumanage://google-auth?code=… » → transmis à GoogleAuthLink.
        if (intent?.action == Intent.ACTION_VIEW && data?.scheme == "edumanage" && data.host == "google-auth") {
            // Either parameter may be null, and GoogleAuthLink receives them unchanged.
            GoogleAuthLink.deliver(
                code = data.getQueryParameter("code"),
                error = data.getQueryParameter("error"),
            )
            // Clearing the data keeps a recreated activity from delivering the same code twice.
            intent.data = null
            return
        }
        // Lien « edumanage://open?school=<id> » : transmet l'école à ouvrir.
        if (intent?.action == Intent.ACTION_VIEW && data?.scheme == "edumanage" && data.host == "open") {
            SchoolLink.deliver(data.getQueryParameter("school"))
            intent.data = null // consommé : inoffensif à la recréation d'activité
            return
        }
        if (intent?.action != "com.dortarel.edumanage.OPEN_NOTIFICATIONS") return
        // The id defaults to 0 when the extra is absent.
        NotificationLaunch.open(
            kind = intent.getStringExtra("notif_kind"),
            fromId = intent.getIntExtra("notif_id", 0),
        )
        intent.action = null // consommé : inoffensif à la recréation d'activité
    }
}
