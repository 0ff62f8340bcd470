/*
 * Syncs the school's data under user 31 and records an insolence incident for one pupil from the
 * discipline screen. It then checks that the list shows the incident at once and that the push
 * sent to the server carries it with the active period.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.data.sync.SyncEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Discipline" while the school has an active period: a recorded incident joins the list it was recorded from. */
@RunWith(RobolectricTestRunner::class)
class DisciplineIncidentTest : AppTestBase() {
    @Test
    fun anIncidentRecordedInTheActivePeriodShowsAtOnceAndIsPushedWithIt() {
        configured("school-smallfixes")
        signedIn("admin")
        // Set before syncNow, so the sync runs for this account's id.
        prefs.userId = "31"
        runBlocking { koin.get<SyncEngine>().syncNow() }
        launch()
        openTile("Discipline")
        // Text from the synced data, shown before the new incident is reported.
        shows("Arrivé à 8 h 10")
        compose.onNodeWithContentDescription("Signaler").performClick()
        compose.onNodeWithText("Kabeya Mulumba Grâce").performClick()
        compose.onNodeWithText("Insolence").performClick()
        compose.onNodeWithText("Description (grief, circonstances…)").performTextInput("A répondu au surveillant")
        compose.onNodeWithText("Signaler l'incident").performScrollTo().performClick()
        shows("Incident enregistré.")
        shows("A répondu au surveillant")
        // The last push is taken because earlier syncs may also have pushed. It must name period
        // P2 and carry the typed description.
        val push = school!!.requests.last { it.path == "/sync/push.php" }.body
        assertTrue(push, push.contains("\"periode\":\"P2\"") && push.contains("A répondu au surveillant"))
    }
}
