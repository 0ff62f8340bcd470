/*
 * Sends the "revoke" action for one device, identified by its id, through the shared action call.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TrustedDeviceDto

internal suspend fun revokeDevice(api: EduApiClient, dev: TrustedDeviceDto) {
    api.trustedDeviceAction(action = "revoke", deviceId = dev.id)
}
