/*
 * Shows a device session through SessionCard, whose trailing lambda hands a terminate_session call
 * for that session id to confirmed, along with the shared busy, refresh and confirm states.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortarel.edumanage.data.network.DeviceSessionDto
import com.dortarel.edumanage.data.network.EduApiClient
import kotlinx.coroutines.CoroutineScope

@Composable
private fun SessionItem(
    dto: DeviceSessionDto,
    scope: CoroutineScope,
    client: EduApiClient,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>,
    confirm: MutableState<PendingConfirm?>,
) {
    SessionCard(dto) {
        // A blank full name falls back to the username.
        val name = dto.fullName.ifBlank { dto.username }
        confirmed(
            scope, busy, refresh, confirm,
            title = "Terminer cette session ?",
            subject = "$name sera déconnecté(e) immédiatement.",
        ) { client.trustedDeviceAction("terminate_session", sessionId = dto.id) }
    }
}
