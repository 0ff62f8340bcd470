/*
 * Handles two broadcasts around app updates: the installer's status for an update session, and the
 * system's notice that this app's own package was replaced. On the status path, a request for user
 * confirmation is either started at once or posted as a notification, success is ignored, and any
 * other status is logged. On the replacement path, the stored ready-update fields are cleared, the
 * app is relaunched once if that was requested, a notification is always posted and the sleep
 * guard is restarted. Both paths, and notifyReady, share the private notify helper. Preferences
 * come from the Koin global context, and that lookup tolerates Koin not being started.
 */
package com.dortarel.edumanage.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.shared.R
import org.koin.core.context.GlobalContext

/**
 * Reçoit le statut de l'installation d'une mise à jour et réagit au remplacement du paquet
 * de l'app : remise à zéro des préférences de mise à jour, relance éventuelle et notification.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    /**
     * Only ACTION_STATUS and ACTION_MY_PACKAGE_REPLACED are acted on; any other action falls
     * through the when and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_STATUS -> onStatus(context, intent)
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Recale les préférences sur l'APK installé ; si l'utilisateur avait demandé
                // « installer puis redémarrer », on relance l'app maintenant sous le nouveau code.
                val prefs = GlobalContext.getOrNull()?.get<AppPreferences>()
                // If Koin is not started, prefs is null: wantsRestart becomes false and the stored
                // ready-update fields are left untouched. The relaunch flag is read and then
                // cleared, so one replacement broadcast causes at most one relaunch.
                val wantsRestart = prefs?.let {
                    it.readyUpdatePath = null
                    it.readyUpdateCode = 0L
                    it.readyUpdateName = null
                    val relaunch = it.relaunchAfterUpdate
                    it.relaunchAfterUpdate = false
                    relaunch
                } ?: false
                if (wantsRestart) {
                    // A null launch intent makes this a no-op. Any exception is swallowed, so the
                    // notification and sleep-guard steps below still run.
                    runCatching {
                        context.packageManager.getLaunchIntentForPackage(context.packageName)
                            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            ?.let(context::startActivity)
                    }
                }

                // Toujours signaler la nouveauté après une install (relancée ou non).
                notify(
                    context,
                    id = 0x1005,
                    title = "Edu Manage Pro est à jour",
                    body = "Version ${appVersionName()} installée. Touchez pour découvrir les nouveautés.",
                )
                // Relance la protection de veille si l'utilisateur connecté l'avait activée.
                runCatching {
                    // Preferences are fetched again inside runCatching, so a failing lookup or a
                    // failing start cannot break the receiver. The guard restarts only when all
                    // three flags are true.
                    val p = GlobalContext.getOrNull()?.get<AppPreferences>()
                    if (p != null && p.isLoggedIn && p.isConfigured && p.sleepGuardEnabled) {
                        SleepGuardController().start()
                    }
                }
            }
        }
    }

    private fun onStatus(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it ends up in the logging branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // L'OS attend une confirmation de l'utilisateur : on récupère l'intent de confirmation.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // With no confirmation intent in the extras, nothing happens at all.
                confirm?.apply {
                    // NEW_TASK is needed because the start comes from a non-activity context. It
                    // is added before both branches, so the notification's PendingIntent carries
                    // it too.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    when {
                        // Aucune activité au premier plan → notification qui ouvre l'écran de confirmation.
                        AndroidRuntime.currentActivity == null -> {
                            notify(
                                context,
                                id = 0x1006,
                                title = "Mise à jour prête",
                                body = "Touchez pour installer la nouvelle version d'Edu Manage Pro.",
                                target = this,
                            )
                        }
                        // L'app est au premier plan → lancer l'écran de confirmation directement.
                        else -> runCatching { context.startActivity(this) }
                    }
                }
            }
            // Success needs no work here, because the later package-replaced broadcast does the
            // post-install steps.
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // An absent status message is logged as an empty string.
                Log.w("EduManage", "Update install failed: ${msg ?: ""}")
            }
        }
    }

    /**
     * Returns silently if there is no NotificationManager or no intent to open. The channel is
     * created only when none exists under CHANNEL. A null target falls back to the app's launch
     * intent.
     */
    private fun notify(context: Context, id: Int, title: String, body: String, target: Intent? = null) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Téléchargement et installation des nouvelles versions" },
            )
        }
        val launch = target ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // The notification id doubles as the request code. The ready and confirmation
        // notifications both use 0x1006, so FLAG_UPDATE_CURRENT makes the later one replace the
        // earlier one's target. FLAG_IMMUTABLE supplies the mutability flag that Android 12 and
        // later require.
        val pending = PendingIntent.getActivity(
            context, id, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif_update)
            .setColor(0xFF0866F5.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception from posting is swallowed, so callers never fail because of a
        // notification.
        runCatching { NotificationManagerCompat.from(context).notify(id, notif) }
    }

    companion object {
        /**
         * Installer status intents must carry this action, or onReceive ignores them.
         */
        const val ACTION_STATUS = "com.dortarel.edumanage.UPDATE_INSTALL_STATUS"
        private const val CHANNEL = "edu_updates"

        /** Notifie que la mise à jour est téléchargée et prête, avec un lien direct pour l'installer. */
        fun notifyReady(context: Context, versionName: String) {
            // A blank name gives the generic phrase. For example, "" gives "La nouvelle version",
            // and "2.1" gives "La version 2.1".
            val v = if (versionName.isBlank()) "La nouvelle version" else "La version $versionName"
            // A fresh instance is used because notify is an instance method, and the receiver
            // holds no state.
            UpdateInstallReceiver().notify(
                context,
                id = 0x1006,
                title = "Nouvelle version prête",
                body = "$v d'Edu Manage Pro est téléchargée. Touchez pour l'installer.",
            )
        }
    }
}
