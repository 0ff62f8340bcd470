/*
 * One test: the roll call loads the class roster from the school, a tap changes one pupil's mark,
 * and saving posts every pupil's mark together with the class.
 */
package com.dortarel.edumanage.ui.screens.discipline

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "Présences discipline" tile opens the class roll call the school serves and sends the marks taken. */
@RunWith(RobolectricTestRunner::class)
class PresencesTest : AppTestBase() {
    @Test
    fun theRollCallShowsTheClassRosterAndSavesTheMarks() {
        configured("school-pupilfile")
        signedIn("admin")
        launch()
        openTile("Présences discipline")
        shows("Amani Kasongo")
        shows("Retard : 1")
        // The first "A" button belongs to the first pupil listed; tapping it marks that pupil
        // absent, so the absent count becomes 1.
        compose.onAllNodesWithText("A")[0].performScrollTo().performClick()
        shows("Absent : 1")
        compose.onNodeWithText("Enregistrer l'appel").performScrollTo().performClick()
        // Two pupils are reported although only one mark was changed, because the save sends the
        // whole roster.
        shows("Appel enregistré : 2 élève(s).")
        // Takes the last POST on the roll call path, so other requests made by the screen do not
        // affect the check.
        val save = school!!.requests.last { it.path == "/discipline/presences.php" && it.method == "POST" }
        assertTrue(save.body, save.body.contains("\"EL-101\":\"absent\"") && save.body.contains("\"classe\":\"6A\""))
    }
}
