/*
 * Approves one pending device request through the API client as a suspend call.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.DeviceRequestDto
import com.dortarel.edumanage.data.network.EduApiClient

private class ApproveDeviceRequestAction(
    private val client: EduApiClient,
    private val req: DeviceRequestDto
) {
    suspend operator fun invoke() {
        // The request reaches the server only as its poll token.
        client.trustedDeviceAction("approve_request", pollToken = req.pollToken)
    }
}
