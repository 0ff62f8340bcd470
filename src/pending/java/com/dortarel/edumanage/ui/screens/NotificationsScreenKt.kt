/*
 * Forwards one suspend call to refresh, passing the API client, the preferences and eight Compose
 * state holders it was given, unchanged and in order.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.NotificationDto
import com.dortarel.edumanage.data.prefs.AppPreferences

// Reloads the notification list; launched from NotificationsScreen
private suspend fun refreshNotifications(
    client: EduApiClient,
    preferences: AppPreferences,
    items: MutableState<List<NotificationDto>>,
    offline: MutableState<Boolean>,
    offlineReason: MutableState<String?>,
    networkDown: MutableState<Boolean>,
    readIds: MutableState<Set<Int>>,
    loading: MutableState<Boolean>,
) {
    // Keep this argument order matched to refresh, because offline, networkDown and loading are
    // all MutableState<Boolean> and would still compile if swapped.
    refresh(client, preferences, items, offline, offlineReason, networkDown, readIds, loading)
}
