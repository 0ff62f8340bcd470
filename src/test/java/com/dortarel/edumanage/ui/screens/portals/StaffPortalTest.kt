/*
 * One test: a teacher opens his attendance, sees the listed day and its states, and marking his
 * arrival posts the marquer_arrivee action.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The staff portal's attendance page, opened from the dashboard tile through the portals registry. */
@RunWith(RobolectricTestRunner::class)
class StaffPortalTest : AppTestBase() {
    @Test
    fun aTeacherSeesHisAttendanceAndMarksHisArrival() {
        configured("school-portals")
        signedIn("teacher")
        launch()
        openTile("Ma présence")
        shows("11/12/2026")
        shows("En retard")
        shows("Non pointé")
        compose.onNodeWithText("Marquer mon arrivée").performScrollTo().performClick()
        shows("Arrivée enregistrée à 07:45.")
        // The wait is the check: it throws on timeout when no POST with that action was sent.
        compose.waitUntil(15_000) {
            school!!.requests.any { it.method == "POST" && it.path == "/staff/presence.php" && "\"action\":\"marquer_arrivee\"" in it.body }
        }
    }
}
