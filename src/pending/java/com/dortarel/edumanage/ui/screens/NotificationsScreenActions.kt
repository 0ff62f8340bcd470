/*
 * Supplies the notifications screen's top-bar buttons as a RowScope composable that works on state
 * holders owned by the caller. Refresh launches a coroutine on the given scope and hands every
 * state holder to refresh. The quiet-hours button flips a flag and persists it. Mark-all-read
 * passes the listed ids to setRead. The unread count is a plain Int fixed at construction, so
 * whether the mark-all button shows follows the value the caller supplied.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.BedtimeOff
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.NotificationDto
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.ui.native_.NativePalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NotificationsScreenActions(
    private val scope: CoroutineScope,
    private val api: EduApiClient,
    private val prefs: AppPreferences,
    private val unread: Int,
    private val push: PushService,
    private val items: MutableState<List<NotificationDto>>,
    private val loading: MutableState<Boolean>,
    private val offline: MutableState<Boolean>,
    private val offlineReason: MutableState<String>,
    private val networkDown: MutableState<Boolean>,
    private val readIds: MutableState<Set<Int>>,
    private val quiet: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Refresh.
        IconButton(onClick = { scope.launch {
            // loading is raised only when no items are listed yet, so refreshing an existing list
            // leaves the flag as it was; the loading holder is also passed on to refresh.
            loading.value = items.value.isEmpty(); refresh(api, prefs, items, offline, offlineReason, networkDown, readIds, loading)
        }}) { Icon(Icons.Rounded.Refresh, "Rafraîchir") }

        // Quiet hours toggle.
        IconButton(onClick = { val v = !quiet.value; quiet.value = v; prefs.notifQuietHours = v }) {
            // The click handler computes the new value once, so the state and the stored
            // preference get the same value. The icon and label follow the current value: Bedtime
            // with the turn-off label while quiet is on.
            Icon(
                if (quiet.value) Icons.Rounded.Bedtime else Icons.Rounded.BedtimeOff,
                if (quiet.value) "Désactiver les heures calmes" else "Activer les heures calmes (21 h – 6 h)",
                tint = NativePalette.blue,
            )
        }

        // Mark all read.
        if (unread > 0) IconButton(onClick = { val ids = items.value.map { it.id }; setRead(prefs, push, readIds, ids, true) }) {
            // Hidden when unread is 0. The ids of all listed items, read or not, go to setRead
            // with true in one call.
            Icon(Icons.Rounded.DoneAll, "Tout marquer comme lu")
        }
    }
}
