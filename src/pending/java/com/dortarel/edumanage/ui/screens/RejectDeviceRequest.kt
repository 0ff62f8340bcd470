/*
 * Rejects a device request through the shared action call, keyed by its poll token rather than a
 * device id.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.DeviceRequestDto
import com.dortarel.edumanage.data.network.EduApiClient

internal suspend fun rejectDeviceRequest(api: EduApiClient, dto: DeviceRequestDto) {
    api.trustedDeviceAction(action = "reject_request", pollToken = dto.pollToken)
}
