/*
 * Opens the licence screen and checks the active state, school name and plan the server reports,
 * then asks for a check. The check must POST action sync to subscription.php and confirm the state
 * was verified.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Licence et abonnement": the state the school reports, and a check asked of the server. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest : AppTestBase() {
    @Test
    fun showsTheLicenceStateAndCheckingAsksTheServer() {
        configured("school-admin-jobs")
        signedIn("admin")
        launch()
        openTile("Licence et abonnement")
        shows("Licence active")
        shows("Complexe Les Bâtisseurs")
        shows("Offre annuelle")
        // Scrolled to first, so the click reaches the button wherever it sits in the list.
        compose.onNodeWithText("Vérifier l’état").performScrollTo().performClick()
        shows("État vérifié auprès du serveur de licences.")
        assertTrue(school!!.requests.any { it.method == "POST" && it.path == "/system/subscription.php" && it.body.contains("\"action\":\"sync\"") })
    }
}
