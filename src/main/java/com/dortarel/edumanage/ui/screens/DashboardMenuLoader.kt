/*
 * Loads the dashboard menu from the API cache into Compose states, refreshing the accounting right
 * in a parallel coroutine, and stores non-empty menus in DashboardReturn for reuse.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.MenuNode
import com.dortarel.edumanage.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadMenu(
    api: EduApiClient,
    prefs: AppPreferences,
    canComptaState: MutableState<Boolean>,
    menuState: MutableState<List<MenuNode>>,
    baseUrlState: MutableState<String>,
    menuLoadedState: MutableState<Boolean>,
) {
    // Started in the receiver scope, so the function continues and returns without waiting for the
    // profile refresh.
    launch {
        // Rafraîchit le profil, puis relit le droit comptable mémorisé quel que soit le résultat
        api.me()
        canComptaState.value = prefs.canCompta
    }
    val cached = api.menuCached()
    menuState.value = cached.menu?.menu.orEmpty()
    baseUrlState.value = cached.menu?.baseUrl.orEmpty()
    menuLoadedState.value = true
    // An empty menu leaves earlier DashboardReturn values untouched.
    if (menuState.value.isNotEmpty()) {
        DashboardReturn.menu = menuState.value
        DashboardReturn.baseUrl = baseUrlState.value
    }
}
