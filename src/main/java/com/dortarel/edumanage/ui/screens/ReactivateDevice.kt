/*
 * Sends the "reactivate" action for one device, identified by its id, through the shared action
 * call.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.network.TrustedDeviceDto

internal suspend fun reactivateDevice(api: EduApiClient, dev: TrustedDeviceDto) {
    api.trustedDeviceAction(action = "reactivate", deviceId = dev.id)
}
