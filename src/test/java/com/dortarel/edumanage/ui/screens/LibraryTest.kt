package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library tile, its loan desk and a loan recorded there. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppTestBase() {
    @Test
    fun theLoanDeskListsTheSchoolsLoansAndRecordsANewLoan() {
        openLibrary()
        compose.onNodeWithText("Prêts & Retours").performClick()
        shows("Le Petit Prince")
        shows("1 j de retard")

        compose.onNode(hasSetTextAction() and hasText("Matricule, nom ou classe")).performTextInput("Mbu")
        shows("Mbuyi")
        compose.onNodeWithText("Mbuyi").performClick()
        shows("Peut emprunter")
        compose.onNode(hasSetTextAction() and hasText("Code-barres ou titre")).performTextInput("Misé")
        shows("Les Misérables")
        compose.onNodeWithText("Les Misérables").performClick()
        compose.onNodeWithText("Enregistrer le prêt").performScrollTo().performClick()
        shows("Prêt enregistré. — retour le 30/12/2026")

        val lend = school!!.requests.single { it.method == "POST" && it.path == "/library/loans.php" }
        assertTrue(lend.body, lend.body.contains("\"id_empr\":7") && lend.body.contains("\"expl_id\":12"))
    }

    @Test
    fun aFailedCataloguePageIsAskedForAgainAndAFailedMemberProfileSaysSo() {
        openLibrary()
        compose.onNodeWithText("Catalogue").performScrollTo().performClick()
        shows("Le Petit Prince")
        // Page 2 is not served: the second tap asks for it again, not for page 3.
        compose.onNodeWithText("Charger plus").performClick()
        compose.waitUntil(15_000) { school!!.requests.count { "page=2" in it.query } == 1 }
        Thread.sleep(2000) // the refusal shows nothing: leave the reply time to come back
        compose.waitForIdle()
        compose.onNodeWithText("Charger plus").performClick()
        compose.waitUntil(15_000) { school!!.requests.count { "page=2" in it.query } == 2 }
        assertTrue(school!!.requests.none { "page=3" in it.query })

        compose.onNodeWithContentDescription("Retour").performClick()
        shows("Sous-modules")
        compose.onNodeWithText("Membres").performScrollTo().performClick()
        shows("Mbuyi Jean")
        compose.onNodeWithText("Mbuyi Jean").performClick()
        shows("Profil indisponible")
    }

    /** Signs the librarian in and opens the library's sub-modules from the dashboard. */
    private fun openLibrary() {
        configured("school-library")
        signedIn("librarian")
        launch()
        // The school's tile and the librarian's own module entry both open the library.
        shows("Bibliothèque")
        compose.onAllNodesWithText("Bibliothèque")[0].performScrollTo().performClick()
        shows("Sous-modules")
    }
}
