package com.dortarel.edumanage.ui.screens.evaluations

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.data.network.SaisieNotesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Marks sheets and evaluation administration, reached from the dashboard and evaluation pages. */
@RunWith(RobolectricTestRunner::class)
class EvaluationsTest : AppTestBase() {
    /** An admin opens 6e A's maths sheet and types 12,5 for the second pupil, who has no mark yet. */
    private fun typeAMarkOnTheMathsSheet() {
        configured("school-evals")
        signedIn("admin")
        launch()
        // The dashboard lists the entry twice (quick access and its block): either opens it.
        shows("Notes Primaire/Préscolaire")
        compose.onAllNodesWithText("Notes Primaire/Préscolaire")[0].performClick()
        shows("6e A")
        shows("50 %")
        compose.onNodeWithText("6e A").performClick()
        shows("Mathématiques")
        compose.onNodeWithText("Mathématiques").performClick()
        shows("Chantal Mwamba")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("12,5")
    }

    @Test
    fun aMarkTypedOnTheSheetIsSentToTheSchool() {
        // The mark typed goes to the drafts, then to the school.
        typeAMarkOnTheMathsSheet()
        compose.waitUntil(15_000) { school!!.requests.any { it.method == "POST" && it.path == "/evaluations/saisie.php" } }
        val sent = school!!.requests.last { it.method == "POST" }.body
        assertTrue(sent, sent.contains("\"attribution\":41") && sent.contains("\"matricule\":\"E002\"") && sent.contains("\"cote\":12.5"))
    }

    @Test
    fun saveAllSendsTheTypedMarkStaysOnTheSheetAndTheSchoolAcceptsIt() {
        typeAMarkOnTheMathsSheet()
        compose.onNodeWithContentDescription("Tout enregistrer").performClick()
        // The sheet stays open: the drafts are sent from it, not handed to a web page.
        compose.onNodeWithText("Chantal Mwamba").assertExists()
        compose.waitUntil(15_000) { school!!.requests.any { it.method == "POST" && it.path == "/evaluations/saisie.php" } }
        val sent = school!!.requests.last { it.method == "POST" }.body
        assertTrue(sent, sent.contains("\"matricule\":\"E002\"") && sent.contains("\"cote\":12.5"))
        // The school's ok result clears the draft: the sheet tells it was saved, nothing is left pending.
        shows("Enregistré automatiquement")
        assertEquals(2, compose.onAllNodesWithText("Enregistrée").fetchSemanticsNodes().size)
        assertEquals(0, koin.get<SaisieNotesRepository>().pendingCount())
    }

    @Test
    fun theCentralisationSheetListsTheCoursesOpensTheChosenOneAndSendsTheMarksEntered() {
        configured("school-evals")
        signedIn("teacher")
        launch()
        shows("Fiche de centralisation")
        compose.onAllNodesWithText("Fiche de centralisation")[0].performClick()
        shows("Choisissez le cours")
        shows("2 cours")
        shows("4e · 2026-2027")
        compose.onNodeWithText("Physique").performClick()
        shows("Physique · 4e B")
        shows("1. Mwamba Chantal")
        shows("Titulaire : Marie Kabila")
        compose.onNodeWithText("Modifier les notes").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("16")
        compose.onNodeWithText("Enregistrer les notes valides (1)").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(15_000) { school!!.requests.any { it.method == "POST" && it.path == "/evaluations/centralisation.php" } }
        val sent = school!!.requests.last { it.method == "POST" }.body
        assertTrue(sent, sent.contains("\"attribution\":57") && sent.contains("{\"idinscription\":301,\"periode\":\"P2\",\"cote\":16.0}"))
        shows("Notes enregistrées.")
    }
}
