/*
 * Checks that a stored evaluator session opens the evaluator space without a regular sign-in, and
 * that a mark typed on the sheet is posted with that session's token.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The evaluator space, opened by a stored evaluator session: rooms → course → entry sheet. */
@RunWith(RobolectricTestRunner::class)
class EvaluatorSpaceTest : AppTestBase() {
    @Test
    fun anEvaluatorSeesTheRoomsAndAMarkEnteredReachesTheSchool() {
        configured("school-evaluator")
        // There is no signedIn call: the evaluator token and name set here are all that open the
        // space, and the name is shown on it.
        prefs.evaluatorToken = "eva-1"
        prefs.evaluatorName = "Jean Mukendi"
        launch()
        shows("Jean Mukendi")
        shows("Saisie des notes")
        compose.onNodeWithText("Saisie des notes").performClick()
        shows("6A Sciences")
        compose.onNodeWithText("6A Sciences").performClick()
        shows("Mathématiques")
        compose.onNodeWithText("Mathématiques").performClick()
        shows("Amani Kalala")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("14")
        // The save button's label counts the typed marks, so it appears only once the input is
        // taken.
        shows("Enregistrer 1 note(s)")
        compose.onNodeWithText("Enregistrer 1 note(s)").performClick()
        shows("1 note(s) enregistrée(s).")
        // single fails if the sheet was posted zero times or several times.
        val save = school!!.requests.single { it.method == "POST" && it.path == "/evaluator/sheet.php" }
        assertEquals("Bearer eva-1", save.authorization)
        // Marks are keyed by the string "501", and the value stays as typed, "14", not a number.
        assertTrue(save.body, save.body.contains("\"notes\":{\"501\":\"14\"}"))
    }
}
