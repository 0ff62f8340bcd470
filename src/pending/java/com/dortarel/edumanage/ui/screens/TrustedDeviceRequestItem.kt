/*
 * Renders a pending device request as a RequestCard whose approve and reject callbacks both go
 * through runTrustedDeviceAction with the shared busy and refresh holders. Unlike
 * TrustedDeviceItem, neither action asks for confirmation, and the card is not given the busy
 * flag.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortarel.edumanage.data.network.DeviceRequestDto
import com.dortarel.edumanage.data.network.EduApiClient

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TrustedDeviceRequestItem(
    dto: DeviceRequestDto,
    scope: CoroutineScope,
    api: EduApiClient,
    busy: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    val onApprove = remember(scope, api, dto) {
        { runTrustedDeviceAction(scope, busy, refresh) { approveDeviceRequest(api, dto) } }
    }
    val onReject = remember(scope, api, dto) {
        { runTrustedDeviceAction(scope, busy, refresh) { rejectDeviceRequest(api, dto) } }
    }
    RequestCard(dto = dto, onApprove = onApprove, onReject = onReject)
}
