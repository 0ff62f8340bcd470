/*
 * A parent picks one child and opens the invoices page with that child's invoice, balance and
 * receipt, then switches to the other child. The switch must request invoices with matricule E2
 * and store E2 as the selected child.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parent's portal pages, opened from the portal home. */
@RunWith(RobolectricTestRunner::class)
class PortalScreensTest : AppTestBase() {
    @Test
    fun aParentOpensTheInvoicesOfAChildAndSwitchingChildReloadsForTheOther() {
        configured("school-portals")
        signedIn("parent")
        launch()
        shows("Awa Diallo")
        compose.onNodeWithText("Awa Diallo").performClick()
        openTile("Factures & reçus")
        shows("FAC-2026-014")
        shows("Reste 50,00 USD")
        shows("REC-0091")
        compose.onNodeWithText("Jean Diallo").performClick()
        compose.waitForIdle()
        // Polls the recorded requests because the reload is sent after the click has returned.
        compose.waitUntil(15_000) { school!!.requests.any { it.path == "/portal/factures.php" && "matricule=E2" in it.query } }
        assertEquals("E2", prefs.selectedChildMatricule)
    }
}
