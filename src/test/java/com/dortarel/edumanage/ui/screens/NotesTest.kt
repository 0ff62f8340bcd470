package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "Notes" tile: class and course from the synced attributions, the marks the school holds, saved and pushed. */
@RunWith(RobolectricTestRunner::class)
class NotesTest : AppTestBase() {
    @Test
    fun aCoursesMarksComeFromTheSchoolAndSavingPushesThem() {
        configured("school-staff")
        signedIn("admin")
        // Signed in through the school: the sync works under this account.
        prefs.userId = "3"
        launch()
        openTile("Notes")
        shows("Choisir une classe")
        compose.onNodeWithText("6A").performClick()
        shows("Mathématiques")
        compose.onNodeWithText("Mathématiques").performClick()
        shows("Kabeya Mulumba Grâce")
        shows("15")
        compose.onNodeWithText("Enregistrer").performClick()
        shows("1 note(s)", substring = true)
        val push = school!!.requests.last { it.path == "/sync/push.php" }
        assertTrue(push.body, push.body.contains("\"entity\":\"notes\"") && push.body.contains("\"idinscription\":41,\"IdAttrib\":7,\"CodPeriode\":\"P1\""))
    }
}
