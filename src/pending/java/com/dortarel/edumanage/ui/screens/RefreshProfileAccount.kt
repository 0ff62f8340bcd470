/*
 * Calls refreshAccount with force set to false and every other argument passed through unchanged,
 * the counterpart to the profile screen's refresh button, which passes true.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.EduApiClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshProfileAccount(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    client: EduApiClient,
    name: MutableState<String>,
    role: MutableState<String>,
    matricule: MutableState<String>,
    username: MutableState<String>,
    photo: MutableState<String>,
    status: MutableState<String?>,
) = refreshAccount(scope, refreshing, client, name, role, matricule, username, photo, status, force = false)
