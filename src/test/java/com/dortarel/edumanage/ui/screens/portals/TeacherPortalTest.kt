/*
 * Checks the teacher's attributions and grade book screens, asserting on both the visible text and
 * the POST bodies logged by `school`. Every test goes through open(), which sets up the school,
 * signs in as teacher and launches before opening one dashboard tile.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The teacher's attributions and grade book, opened from the dashboard's links through PORTAL_PAGES. */
@RunWith(RobolectricTestRunner::class)
class TeacherPortalTest : AppTestBase() {
    /**
     * True if any logged POST carries this action. It ignores the path, so callers add their own
     * path or body checks.
     */
    private fun sent(action: String) = school!!.requests.any { it.method == "POST" && "\"action\":\"$action\"" in it.body }

    private fun open(tile: String) {
        configured("school-teacherportal")
        signedIn("teacher")
        launch()
        openTile(tile)
    }

    @Test
    fun attributionsAreListedAndAnOfferedCourseIsClaimed() {
        open("Mes attributions")
        shows("La direction vous autorise à noter, absences.")
        shows("Actif")
        // Ticks the only toggleable node. onNode fails if there is none or more than one.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Valider 1 cours").performScrollTo().performClick()
        compose.onNodeWithText("Activer").performClick()
        shows("1 cours attribué.")
        compose.waitUntil(15_000) { school!!.requests.any { it.path == "/staff/attributions.php" && sent("claim") && "\"PHY\":3" in it.body } }
    }

    @Test
    fun theGradeBookShowsScoresAndSavesOne() {
        open("Cahier de cotes")
        shows("6e A")
        compose.onNodeWithText("Mathématiques").performClick()
        shows("1/2")
        compose.onNodeWithText("Interro fractions").performClick()
        shows("8,5")
        compose.onNodeWithText("Bora Léa").performTextInput("7")
        compose.onNodeWithText("Enregistrer").performClick()
        // Waits for the save. The body must carry the score as the string "7" under ES02 and the
        // item id 7 as a number.
        compose.waitUntil(15_000) { school!!.requests.any { sent("scores") && "\"ES02\":\"7\"" in it.body && "\"item\":7" in it.body } }
        shows("Interro fractions")
    }

    @Test
    fun aGradeBookTheSchoolRefusesShowsTheSchoolsMessage() {
        open("Cahier de cotes")
        shows("Physique")
        compose.onNodeWithText("Physique").performClick()
        shows("Cahier fermé par la direction.")
    }
}
