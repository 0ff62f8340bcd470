/*
 * Sends the "revoke_all" action with neither a device id nor a poll token.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.EduApiClient

internal suspend fun revokeAllDevices(api: EduApiClient) {
    api.trustedDeviceAction(action = "revoke_all")
}
