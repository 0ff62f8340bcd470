/*
 * Posts Android system notifications for school events, each on its own channel. show() maps an
 * event type string to a Channel record, creates the channel on first use, and builds a private
 * notification with a generic lock-screen version and two actions. After a successful post it
 * rebuilds that channel's group summary. Quiet hours are read from AppPreferences through Koin.
 * clearAlerts() removes posted school notifications, including group summaries, because they share
 * the "edu_" channel ids.
 */
package com.dortarel.edumanage.platform

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.shared.R
import java.util.Calendar
import org.koin.core.context.GlobalContext

/**
 * Notifications **Android**.
 *
 * Chaque type d'événement a son **propre canal** ; les canaux importants
 * ont en plus leur propre son.
 */
class LocalNotifier {

    /**
     * Describes one channel as passed to ensureChannel; sound is a raw resource id, and 0 means
     * the channel gets no custom sound.
     */
    private data class Channel(
        val id: String,
        val name: String,
        val description: String,
        val importance: Int,
        val sound: Int = 0, // res/raw id
    )

    /**
     * Returns true when the event counts as handled, even if nothing was posted: an activity in
     * the foreground, or a channel the user has switched off. Returns false when there is no app
     * context, notifications are disabled for the app, or notify throws.
     */
    fun show(
        id: Int,
        title: String,
        body: String,
        type: String = "annonce",
        whenMillis: Long = 0L,
        silent: Boolean = false,
        subject: String? = null,
    ): Boolean {
        /**
         * Without an application context nothing can be built, so the call reports failure rather
         * than success.
         */
        val ctx = AndroidRuntime.appContext ?: return false
        // Une activité est au premier plan : pas de notification système.
        if (AndroidRuntime.currentActivity != null) return true
        /**
         * Unknown types, including "profil", fall through to the generic edu_alerts channel.
         */
        val channel = channelFor(type)

        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        /**
         * The channel is created before the enabled check, so it shows up in system settings even
         * while the app's notifications are off.
         */
        ensureChannel(manager, channel)

        val enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        if (!enabled) return false

        /**
         * A user can set a single channel to IMPORTANCE_NONE in settings; that case returns true
         * so callers do not treat it as an error.
         */
        val appChannel = manager.getNotificationChannel(channel.id)
        if (appChannel != null && appChannel.importance == NotificationManager.IMPORTANCE_NONE) {
            return true
        }

        // Les alertes de sécurité ignorent la plage silencieuse.
        val business = channel.id.startsWith("edu_securite")
        /**
         * With quiet hours on, a "connexion" alert at 23:00 maps to edu_securite_v2, so business
         * is true and it still alerts, while an "annonce" at 23:00 is posted silently; an explicit
         * silent=true always wins.
         */
        val quiet = silent || (!business && quietNow())

        /**
         * The notification id is the PendingIntent request code, so each id gets its own tap
         * intent, and reposting the same id replaces its extras through FLAG_UPDATE_CURRENT.
         */
        val tap = openIntent(ctx, id, type)
        /**
         * A whenMillis of zero or below means the caller gave no time, so the post time is used.
         */
        val occurredAt = if (whenMillis > 0) whenMillis else System.currentTimeMillis()
        /**
         * A blank body falls back to the type label, for example "Retard" for "retard".
         */
        val safeSender = title.ifBlank { "Edu Manage Pro" }
        val safeText = body.ifBlank { label(type) }
        /**
         * Shown instead of the full notification on a secure lock screen. It carries only the app
         * name and the type label, never the sender or text.
         */
        val publicNotification = NotificationCompat.Builder(ctx, channel.id)
            .setSmallIcon(icon(type))
            .setColor(accent(type))
            .setContentTitle("Edu Manage Pro")
            .setContentText("${label(type)} : déverrouillez pour lire")
            .setWhen(occurredAt)
            .setContentIntent(tap)
            .build()

        // « Marquer comme lu » sans ouvrir l'app.
        val markRead = PendingIntent.getBroadcast(
            ctx, id,
            Intent(ctx, NotificationActionReceiver::class.java)
                .setAction("com.dortarel.edumanage.NOTIF_MARK_READ")
                .putExtra("notif_id", id)
                .putExtra("notif_group", channel.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        /**
         * setGroup uses the channel id, which is the key postSummary filters on to count the
         * group's members. setOnlyAlertOnce keeps a repost under the same id from sounding again.
         */
        val builder = NotificationCompat.Builder(ctx, channel.id)
            .setSmallIcon(icon(type))
            .setColor(accent(type))
            .setWhen(occurredAt)
            .setShowWhen(true)
            .setContentTitle(safeSender)
            .setContentText(safeText)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(safeText)
                .setSummaryText(subject?.takeIf { it.isNotBlank() }))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .setSubText(label(type))
            .setGroup(channel.id)
            .setOnlyAlertOnce(true)
            .setSilent(quiet)
            .addAction(0, "Marquer comme lu", markRead)

        // Action propre au type, qui ouvre l'app.
        val actionTitle = when (type) {
            "paiement", "rappel_paiement" -> "Voir ma situation"
            "note", "bulletin", "resultats", "proclamation" -> "Voir mes résultats"
            "absence", "retard" -> "Voir les présences"
            "profil" -> "Voir la demande"
            "email", "message" -> "Lire"
            else -> "Ouvrir"
        }
        /**
         * The type-specific action reuses the tap intent, so it opens the same in-app screen as
         * tapping the notification.
         */
        builder.addAction(0, actionTitle, tap)

        /**
         * The category only hints to the system how to rank the notification and which
         * do-not-disturb rules apply. Unlisted types become CATEGORY_EVENT.
         */
        val category = when (type) {
            "absence", "retard", "connexion", "discipline", "appareil" -> NotificationCompat.CATEGORY_STATUS
            "email" -> NotificationCompat.CATEGORY_EMAIL
            "message" -> NotificationCompat.CATEGORY_MESSAGE
            "rappel_paiement" -> NotificationCompat.CATEGORY_REMINDER
            else -> NotificationCompat.CATEGORY_EVENT
        }
        /**
         * Priority mirrors channel importance because devices older than Android 8 ignore channels
         * and use this value instead.
         */
        builder.setCategory(category)
            .setPriority(
                if (channel.importance >= NotificationManager.IMPORTANCE_HIGH) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                },
            )
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)

        val notification = builder.build()
        /**
         * Any exception from notify is turned into false, and the group summary is then left as it
         * was.
         */
        val posted = runCatching {
            NotificationManagerCompat.from(ctx).notify(id, notification)
            true
        }.getOrDefault(false)
        if (posted) postSummary(ctx, manager, channel, type)
        return posted
    }

    /** Retire les notifications de l'école, sauf celle du canal edu_sleepguard. */
    fun clearAlerts() {
        // Only channels with the "edu_" prefix are touched, so notifications from other channels
        // of the app stay. Failures are ignored.
        val ctx = AndroidRuntime.appContext ?: return
        runCatching {
            val manager = ctx.getSystemService(NotificationManager::class.java)!!
            manager.activeNotifications
                .filter { notification -> notification.notification.channelId?.startsWith("edu_") == true
                    && notification.notification.channelId != "edu_sleepguard" }
                .forEach { notification -> manager.cancel(notification.tag, notification.id) }
        }
    }

    /**
     * Android keeps a channel's importance and sound once the channel exists, so changing either
     * here only takes effect under a new id. A "_v2" id makes ensureChannel delete the id without
     * the suffix. "note" and "resultats" share a sound but go to different channels.
     */
    private fun channelFor(kind: String): Channel = when (kind) {
        "note", "bulletin", "proclamation" -> Channel(
            "edu_resultats_v2", "Notes et bulletins",
            "Nouvelles notes, bulletins et proclamations publiés",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_resultats)
        "resultats" -> Channel(
            "edu_publication_v2", "Publication des résultats",
            "Résultats rendus disponibles par l'école",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_resultats)
        "evaluation", "verification", "evaluateur" -> Channel(
            "edu_evaluations", "Évaluations",
            "Vérifications demandées et missions d'évaluation",
            NotificationManager.IMPORTANCE_HIGH)
        "absence", "retard" -> Channel(
            "edu_presences_v2", "Absences et retards",
            "Absences, retards et exclusions de cours",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_presence)
        "annonce" -> Channel(
            "edu_annonces_v2", "Communiqués",
            "Communiqués de l'école",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_annonce)
        "email", "message" -> Channel(
            "edu_messages_v2", "Messages",
            "Messages du portail et courriels",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_message)
        "discipline" -> Channel(
            "edu_discipline_v2", "Discipline",
            "Incidents et sanctions disciplinaires",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_discipline)
        "paiement", "rappel_paiement" -> Channel(
            "edu_paiements_v2", "Paiements",
            "Paiements enregistrés et rappels de solde",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_paiement)
        "bibliotheque" -> Channel(
            "edu_bibliotheque", "Bibliothèque",
            "Livres à rendre, retards et amendes",
            NotificationManager.IMPORTANCE_DEFAULT)
        "connexion", "appareil" -> Channel(
            "edu_securite_v2", "Sécurité du compte",
            "Nouvelles connexions et appareils à autoriser",
            NotificationManager.IMPORTANCE_HIGH, R.raw.notif_securite)
        "sync" -> Channel(
            "edu_sync", "Synchronisation",
            "Rapport d'envoi des saisies faites hors ligne",
            NotificationManager.IMPORTANCE_DEFAULT)
        "update" -> Channel(
            "edu_update", "Mises à jour de l'application",
            "Nouvelle version d'Edu Manage Pro disponible",
            NotificationManager.IMPORTANCE_DEFAULT)
        else -> Channel(
            "edu_alerts", "Alertes scolaires",
            "Autres alertes de l'école",
            NotificationManager.IMPORTANCE_DEFAULT)
    }

    /**
     * Used as the subtext, as the fallback body and in the lock-screen text, so every type shows a
     * readable label even with empty content.
     */
    private fun label(kind: String): String = when (kind) {
        "note" -> "Note"
        "bulletin" -> "Résultats"
        "resultats" -> "Résultats"
        "evaluation", "verification", "evaluateur" -> "Évaluations"
        "proclamation" -> "Résultats"
        "absence" -> "Absence"
        "retard" -> "Retard"
        "annonce" -> "Communiqué"
        "paiement" -> "Paiement"
        "rappel_paiement" -> "Rappel de paiement"
        "bibliotheque" -> "Bibliothèque"
        "email" -> "Courriel"
        "message" -> "Message"
        "discipline" -> "Discipline"
        "profil" -> "Fiche d'identité"
        "connexion", "appareil" -> "Sécurité"
        "update" -> "Mise à jour"
        "sync" -> "Synchronisation"
        else -> "Edu Manage Pro"
    }

    /**
     * Removing the suffix lets the same table match ids with or without "_v2". For example,
     * edu_presences_v2 with 3 members gives "3 absences ou retards"; edu_bibliotheque, edu_update
     * and edu_alerts use the generic text.
     */
    private fun summaryLabel(channel: Channel, count: Int): String =
        when (channel.id.removeSuffix("_v2")) {
            "edu_presences" -> "$count absences ou retards"
            "edu_resultats" -> "$count nouveaux résultats"
            "edu_evaluations" -> "$count notifications d'évaluation"
            "edu_annonces" -> "$count communiqués"
            "edu_paiements" -> "$count paiements et rappels"
            "edu_messages" -> "$count nouveaux messages"
            "edu_securite" -> "$count alertes de sécurité"
            "edu_discipline" -> "$count signalements de discipline"
            "edu_publication" -> "$count nouveaux résultats"
            "edu_sync" -> "$count rapports de synchronisation"
            else -> "$count nouvelles alertes"
        }

    /**
     * The same icon and accent are applied to the main, public and summary notifications, so the
     * whole group looks the same.
     */
    private fun icon(kind: String): Int = when (kind) {
        "paiement", "rappel_paiement" -> R.drawable.ic_notif_payment
        "absence", "retard" -> R.drawable.ic_notif_absence
        "evaluation", "verification", "evaluateur", "note" -> R.drawable.ic_notif_grade
        "resultats", "proclamation" -> R.drawable.ic_notif_trophy
        "bulletin", "bibliotheque" -> R.drawable.ic_notif_bulletin
        "annonce" -> R.drawable.ic_notif_announce
        "email", "message" -> R.drawable.ic_notif_message
        "discipline" -> R.drawable.ic_notif_discipline
        "connexion", "appareil" -> R.drawable.ic_notif_security
        else -> R.drawable.ic_notif_school
    }

    /**
     * Returns an ARGB colour as an Int for setColor. The toInt() turns the 0xFF… literal, which
     * does not fit in Int as written, into the signed value.
     */
    private fun accent(kind: String): Int = when (kind) {
        "note", "bulletin", "resultats", "proclamation", "evaluation", "verification", "evaluateur" -> 0xFF874BFF.toInt()
        "absence", "retard", "rappel_paiement" -> 0xFFFF9330.toInt()
        "annonce" -> 0xFF00B3D1.toInt()
        "paiement" -> 0xFF10A878.toInt()
        "discipline", "connexion", "appareil" -> 0xFFFF356D.toInt()
        "sync" -> 0xFF10A878.toInt()
        else -> 0xFF0866F5.toInt()
    }

    private fun ensureChannel(nm: NotificationManager, channel: Channel) {
        // An existing channel is never updated, so editing a Channel's name, importance or sound
        // here does not reach devices that already have that id.
        if (nm.getNotificationChannel(channel.id) != null) return

        // Regroupement des canaux scolaires dans les Réglages.
        runCatching {
            // Creating a group whose id already exists just updates it, so repeating this for each
            // new channel is harmless. The runCatching keeps a failure here from blocking channel
            // creation.
            nm.createNotificationChannelGroup(NotificationChannelGroup("edu_school", "École"))
        }

        // Un canal « _v2 » remplace l'ancien canal du même nom sans suffixe,
        // qui est supprimé.
        if (channel.id.endsWith("_v2")) {
            val old = channel.id.removeSuffix("_v2")
            // Deleting the older id removes the stale duplicate from the user's settings.
            runCatching { nm.deleteNotificationChannel(old) }
        }

        val c = NotificationChannel(channel.id, channel.name, channel.importance).apply {
            description = channel.description
            group = "edu_school"
            // Keeps the content hidden on the lock screen at the channel level, matching the
            // public version set on each notification.
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            setShowBadge(true)
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 260, 140, 260)
            enableLights(true)
            lightColor = 0xFF0866F5.toInt()
            val appCtx = AndroidRuntime.appContext
            // The sound is only attached when a raw resource exists and a context can give the
            // package name for the android.resource URI. Otherwise the channel keeps the system
            // default sound.
            if (channel.sound != 0 && appCtx != null) {
                setSound(
                    Uri.parse("android.resource://${appCtx.packageName}/${channel.sound}"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
        }
        nm.createNotificationChannel(c)
    }

    /**
     * Any failure to read the preference, such as Koin not being started or no AppPreferences
     * registered, means quiet hours are off.
     */
    private fun quietNow(): Boolean {
        val on = runCatching {
            GlobalContext.getOrNull()
                ?.get<AppPreferences>()?.notifQuietHours
        }.getOrNull() ?: return false
        if (!on) return false
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The window crosses midnight: hours 21 to 23 and 0 to 5 are quiet, so 05:59 is quiet and
        // 06:00 is not.
        return hour >= 21 || hour < 6
    }

    /** Tap → MainActivity, ouvre le centre de notifications in-app. */
    private fun openIntent(ctx: Context, id: Int, type: String): PendingIntent {
        // Activité désignée par son nom de classe.
        val intent = Intent().setClassName(ctx.packageName, "com.dortarel.edumanage.MainActivity").apply {
            // MainActivity must recognise this action and the extras notif_kind and notif_id to
            // open the notification centre.
            action = "com.dortarel.edumanage.OPEN_NOTIFICATIONS"
            putExtra("notif_kind", type)
            putExtra("notif_id", id)
            // CLEAR_TOP together with SINGLE_TOP delivers the intent to a MainActivity already on
            // top instead of stacking a new copy. NEW_TASK lets the intent start from outside an
            // activity.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        return PendingIntent.getActivity(
            ctx, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Résumé de groupe inbox-style, posé dès deux notifications dans le canal. */
    private fun postSummary(
        ctx: Context, nm: NotificationManager, channel: Channel, type: String,
    ) {
        runCatching {
            // The summary itself shares the group, so it is excluded by its id to avoid counting
            // itself.
            val members = nm.activeNotifications
                .filter { it.notification.group == channel.id && it.id != summaryId(channel.id) }
            // With fewer than two children a summary adds nothing, so any old one is cancelled.
            // For example, when one of two alerts is dismissed and the next post runs, the summary
            // goes. The return leaves postSummary, because runCatching is inline.
            if (members.size < 2) {
                nm.cancel(summaryId(channel.id))
                return
            }
            val style = NotificationCompat.InboxStyle()
                .setSummaryText(channel.name)
            // Only the five newest children become lines, while the title still counts every
            // member; seven alerts show five lines under "7 …".
            members.sortedByDescending { it.notification.`when` }.take(5).forEach {
                // These are the standard Notification extras keys for title and text. A missing
                // value becomes an empty string, so a child without text shows its title alone.
                val t = it.notification.extras?.getCharSequence("android.title")?.toString().orEmpty()
                val b = it.notification.extras?.getCharSequence("android.text")?.toString().orEmpty()
                style.addLine(if (b.isBlank()) t else "$t — $b")
            }
            // GROUP_ALERT_CHILDREN with setSilent makes only the child alerts sound; rebuilding
            // the summary after each post never makes a sound of its own.
            val summary = NotificationCompat.Builder(ctx, channel.id)
                .setSmallIcon(icon(type))
                .setColor(accent(type))
                .setContentTitle(summaryLabel(channel, members.size))
                .setContentText(channel.description)
                .setStyle(style)
                .setGroup(channel.id)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(openIntent(ctx, summaryId(channel.id), type))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    NotificationCompat.Builder(ctx, channel.id)
                        .setSmallIcon(icon(type))
                        .setColor(accent(type))
                        .setContentTitle("Edu Manage Pro")
                        .setContentText("${members.size} notifications : déverrouillez pour lire")
                        .build(),
                )
                .build()
            // Posting under the same summaryId replaces the previous summary instead of adding
            // another one.
            NotificationManagerCompat.from(ctx).notify(summaryId(channel.id), summary)
        }
    }

    /**
     * Masking to 28 bits and subtracting from -1 always gives a negative id from -1 to -268435456.
     * For example, a masked hash of 5 gives -6. Each group keeps the same id across calls.
     */
    companion object {
        /** Identifiant de résumé stable et distinct d'une notification enfant. */
        fun summaryId(group: String): Int = -1 - (group.hashCode() and 0x0FFFFFFF)
    }
}
