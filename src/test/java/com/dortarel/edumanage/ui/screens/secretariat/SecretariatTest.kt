/*
 * Opens the secretariat hub as admin and checks its summary. It then checks that tapping a section
 * both shows that section's content and requests its page.
 */
package com.dortarel.edumanage.ui.screens.secretariat

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The secretariat hub: its sections, and one section opened on its page. */
@RunWith(RobolectricTestRunner::class)
class SecretariatTest : AppTestBase() {
    @Test
    fun theHubListsItsSectionsAndOpeningOneLoadsThatSectionsPage() {
        configured("school-system")
        signedIn("admin")
        launch()
        openTile("Hub secrétariat")
        shows("2 section(s) · 2025-2026")
        shows("Maternelle")
        compose.onNodeWithText("Primaire").performClick()
        shows("Salle Lumumba")
        shows("64.5%")
        // The Primaire row is expected to request section id 3. Only the end of the path is
        // matched.
        assertTrue(school!!.requests.any { it.path.endsWith("/complexe/section.php") && it.query.contains("id=3") })
    }
}
