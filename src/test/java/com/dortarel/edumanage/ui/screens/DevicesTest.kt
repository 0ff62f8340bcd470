/*
 * Drives an admin from the dashboard menu to the devices tile and checks that the licence hub's
 * refusal is shown as a retryable error, not as an unavailable module.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Appareils": the licence's devices, listed by the licence hub, which refuses here. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest : AppTestBase() {
    @Test
    fun theDashboardTileOpensTheDevicesScreenWithTheHubsRefusalAndItsRefresh() {
        configured("school-admin-jobs")
        signedIn("admin")
        launch()
        shows("Menu")
        compose.onNodeWithText("Menu").performClick()
        openTile("Appareils")
        shows("Installations de l'application pour cette licence")
        shows("Réessayer")
        // Refreshing must lead back to the same retry state: the refusal is shown again, not
        // replaced.
        compose.onNodeWithContentDescription("Actualiser").performClick()
        shows("Réessayer")
        // The refusal must never be shown as a missing module.
        assertTrue(compose.onAllNodes(hasText("Module indisponible")).fetchSemanticsNodes().isEmpty())
    }
}
