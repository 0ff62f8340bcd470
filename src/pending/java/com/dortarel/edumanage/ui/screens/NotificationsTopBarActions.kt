/*
 * Supplies the notifications top bar buttons: a refresh that reloads the list through refresh
 * inside a coroutine, and a mark-all-read button. The MutableState holders are shared with the
 * caller, so both buttons update the screen by writing into that state rather than by returning
 * values.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.material.icons.Icons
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

@Composable
private fun NotificationsTopBarActions(
    scope: CoroutineScope,
    api: EduApiClient,
    prefs: AppPreferences,
    unreadCount: Int,
    push: PushService,
    items: MutableState<List<NotificationDto>>,
    loading: MutableState<Boolean>,
    offline: MutableState<Boolean>,
    readIds: MutableState<Set<Int>>,
) {
    IconButton(onClick = {
        scope.launch {
            // The loading flag is raised only when no items are shown yet, so refreshing an
            // existing list does not flag loading. For example, 0 items sets it to true and 5
            // items sets it to false.
            loading.value = items.value.isEmpty()
            refresh(api, prefs, items, offline, readIds, loading)
        }
    }) { Icon(Icons.Rounded.Refresh, "Rafraîchir", tint = NativePalette.text) }
    // The button appears only while unreadCount is positive. It passes every id currently in items
    // to setRead with true, including ids already read.
    if (unreadCount > 0) {
        IconButton(onClick = {
            val ids = items.value.map { it.id }
            setRead(prefs, push, readIds, ids, true)
        }) { Icon(Icons.Rounded.DoneAll, "Tout marquer lu", tint = NativePalette.primary) }
    }
}
