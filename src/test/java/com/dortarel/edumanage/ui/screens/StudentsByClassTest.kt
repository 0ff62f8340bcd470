package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "Liste élèves" tile lists the school's classes and the roster of the chosen one. */
@RunWith(RobolectricTestRunner::class)
class StudentsByClassTest : AppTestBase() {
    @Test
    fun theClassesAndRosterComeFromTheSchoolAnotherClassIsAskedForAndAPupilOpensTheirFile() {
        configured("school-staff")
        signedIn("admin")
        launch()
        openTile("Liste élèves")
        shows("Année 2026-2027 · 42 inscrit(s)")
        shows("EL-201")
        shows("Mbuyi", substring = true)
        compose.onNodeWithText("6e B (18)").performClick()
        compose.waitUntil(10_000) { school!!.requests.any { it.path == "/academics/roster.php" && it.query.contains("classe=6B") } }
        assertTrue(school!!.requests.any { it.path == "/academics/roster.php" && it.query.contains("classe=6A") })
        // A pupil of the list opens the pupil file (this one is not on the device yet: its search).
        compose.onNodeWithText("Mbuyi", substring = true).performClick()
        shows("Dossier élève")
    }
}
