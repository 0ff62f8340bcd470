/*
 * Sends the "clean_expired" trusted-device action through the given API client.
 */
package com.dortarel.edumanage.ui.screens

import com.dortarel.edumanage.data.network.EduApiClient

private suspend fun cleanExpiredSessions(client: EduApiClient) { client.trustedDeviceAction("clean_expired") }
