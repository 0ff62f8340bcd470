package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "Bulletins" tile: classes and pupils from the synced notes, then a pupil's bulletin from the school. */
@RunWith(RobolectricTestRunner::class)
class BulletinsTest : AppTestBase() {
    @Test
    fun classesAndPupilsComeFromTheSyncedNotesAndTheBulletinFromTheSchool() {
        configured("school-staff")
        signedIn("admin")
        // Signed in through the school: the sync works under this account.
        prefs.userId = "3"
        launch()
        openTile("Bulletins")
        // One pupil with 15/20: the class shows 75 %.
        shows("75 %")
        compose.onNodeWithText("6A").performClick()
        shows("Kabeya Mulumba Grâce")
        shows("15/20")
        compose.onNodeWithText("Kabeya Mulumba Grâce").performClick()
        // The school's 70 % wins over the local 15/20.
        shows("14/20")
        val asked = school!!.requests.last { it.path == "/academics/moyennes.php" }
        assertTrue(asked.query, asked.query.contains("classe=6A") && asked.query.contains("matricule=EL-301"))
    }

    @Test
    fun aPupilsGradeOf829ShowsAs829NotAHundredthLess() {
        configured("school-bulletins")
        signedIn("admin")
        prefs.userId = "3"
        launch()
        openTile("Bulletins")
        shows("6A")
        compose.onNodeWithText("6A").performClick()
        shows("Kabeya Mulumba Grâce")
        shows("8.29/20")
    }
}
