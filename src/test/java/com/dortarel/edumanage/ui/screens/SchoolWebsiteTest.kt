/*
 * Opens the school website tile and checks that the dialog names the school and its public
 * address. It then picks the in-app option, after which the host must be shown.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Site web de l'école": the public address, opened in the app's browser. */
@RunWith(RobolectricTestRunner::class)
class SchoolWebsiteTest : AppTestBase() {
    @Test
    fun offersThePublicSiteAndOpensItInTheApp() {
        configured("school-admin-jobs")
        signedIn("admin")
        launch()
        openTile("Site web de l'école")
        shows("Comment voulez-vous ouvrir le site de Les Bâtisseurs ?")
        shows("https://batisseurs.example")
        compose.onNodeWithText("Dans l'application").performClick()
        // Only the host is checked once the page is open, not the full address.
        shows("batisseurs.example")
    }
}
