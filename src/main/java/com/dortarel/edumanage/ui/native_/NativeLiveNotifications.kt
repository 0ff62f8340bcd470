package com.dortarel.edumanage.ui.native_

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import org.koin.compose.getKoin

/**
 * Tant que l'écran est affiché, chaque notification remise par le flux temps réel (que
 * [InAppNotificationHost] écoute sur les écrans de contenu) rafraîchit les données de l'application.
 */
@Composable
fun NativeLiveNotifications() {
    val koin = getKoin()
    val push = remember { koin.get<PushService>() }
    LaunchedEffect(push) { push.incoming.collect { AppRefresh.bump() } }
}

/**
 * Nombre de notifications non lues (pastille de la clochette), recompté à chaque changement
 * signalé par le service push (remise, lecture) et à chaque rafraîchissement de l'application.
 */
@Composable
fun rememberUnreadNotifications(): Int {
    val koin = getKoin()
    val api = remember { koin.get<EduApiClient>() }
    val prefs = remember { koin.get<AppPreferences>() }
    val push = remember { koin.get<PushService>() }
    val changes by push.changes.collectAsState()
    val tick = appRefreshTick()
    var unread by remember { mutableStateOf(0) }
    LaunchedEffect(changes, tick) {
        val readIds = prefs.readNotifIds
        unread = api.notificationsCached("").items.count { it.id !in readIds }
    }
    return unread
}
