package com.dortarel.edumanage.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import androidx.core.app.NotificationManagerCompat
import com.dortarel.edumanage.data.prefs.AppPreferences
import org.koin.core.context.GlobalContext

/**
 * « Marquer comme lu » d'une notification : l'id rejoint les notifications lues, la notification
 * disparaît, et le résumé de son groupe aussi quand il ne reste plus rien dans le groupe.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.dortarel.edumanage.NOTIF_MARK_READ") return
        val id = intent.getIntExtra("notif_id", 0)
        GlobalContext.getOrNull()?.get<AppPreferences>()?.let { it.readNotifIds = it.readNotifIds + id }
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(id)
        val group = intent.getStringExtra("notif_group") ?: return
        val others = context.getSystemService(NotificationManager::class.java)?.activeNotifications.orEmpty()
            .count { it.notification.group == group && it.id != id && it.id != LocalNotifier.summaryId(group) }
        if (others == 0) nm.cancel(LocalNotifier.summaryId(group))
    }
}
