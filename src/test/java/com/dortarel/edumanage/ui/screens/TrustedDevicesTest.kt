/*
 * As an admin, opens devices and sessions and checks the summary counts and the names listed. It
 * then approves the pending request and waits for a POST to devices.php with action
 * approve_request and request id 9.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Appareils & sessions": the direction approves a device request. */
@RunWith(RobolectricTestRunner::class)
class TrustedDevicesTest : AppTestBase() {
    @Test
    fun showsRequestsDevicesAndSessionsAndApprovingSendsTheRequestId() {
        configured("school-admin-jobs")
        signedIn("admin")
        launch()
        openTile("Appareils & sessions")
        shows("1 demande(s) · 1/1 appareil(s) · 1 session(s)")
        shows("Alice Kasongo")
        shows("Jean Mukendi")
        shows("Marie Kabila")
        compose.onNodeWithText("✓ Approuver").performScrollTo().performClick()
        // Polled because the POST goes out after the click returns; if it never comes, the timeout
        // fails the test.
        compose.waitUntil(10_000) {
            school!!.requests.any { it.method == "POST" && it.path == "/system/devices.php" && it.body.contains("\"action\":\"approve_request\"") && it.body.contains("\"request_id\":9") }
        }
    }
}
