/*
 * Drives the "Codes d'accès" screen as an admin against the fixtures in "school-admin-jobs". The
 * pupil's row shows that no code exists yet. Pressing "Générer" shows the code the school
 * returned. The test then checks that a POST with the generate action and that pupil's matricule
 * was sent.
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

/** "Codes d'accès": the pupils and their codes; generating shows the new code once. */
@RunWith(RobolectricTestRunner::class)
class AccessCodesTest : AppTestBase() {
    @Test
    fun listsPupilsAndGeneratingShowsTheNewCode() {
        configured("school-admin-jobs")
        signedIn("admin")
        launch()
        openTile("Codes d'accès")
        shows("Grace Mbuyi")
        shows("EL-002 · 5e B · Pas de code")
        // performScrollTo brings the button on screen before the click.
        compose.onNodeWithText("Générer").performScrollTo().performClick()
        shows("Code généré pour EL-002")
        shows("483921")
        // The server's log must hold a POST whose body has both the generate action and the
        // pupil's matricule.
        assertTrue(school!!.requests.any { it.method == "POST" && it.body.contains("\"action\":\"generate\"") && it.body.contains("\"matricule\":\"EL-002\"") })
    }
}
