/*
 * Walks a signed-in pupil or parent from the portal home into the library and its catalogue, then
 * checks both the screen text and the requests logged for the library endpoint. The private
 * helpers must run in this order, because each one waits on text that the previous step brought
 * up.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Ma bibliothèque" from the portal home: the reader's situation, then the catalogue. */
@RunWith(RobolectricTestRunner::class)
class StudentLibraryTest : AppTestBase() {
    /**
     * A getter, so every read filters the live log again and includes any requests made since the
     * last read.
     */
    private val library get() = school!!.requests.filter { it.path == "/portal/library.php" }

    @Test
    fun aPupilCancelsAReservationThenSearchesTheCatalogueAndReservesALentBook() {
        configured("school-library-portal")
        signedIn("student")
        launch()
        openLibrary()
        shows("L'Étranger")
        compose.onNodeWithText("Annuler").performClick()
        shows("Réservation n° 7 annulée.")
        // Matches raw JSON substrings, so a body serialized with spaces after its colons would
        // fail this check.
        assertTrue(library.any { it.method == "POST" && "\"action\":\"cancel\"" in it.body && "\"resa_id\":7" in it.body })
        openCatalogue()
        compose.onNode(hasSetTextAction()).performTextInput("Verne")
        // Typing returns before any request is made, so this polls for up to 15 s until the
        // catalogue search carrying q=Verne is logged.
        compose.waitUntil(15_000) { library.any { "catalogue=1" in it.query && "q=Verne" in it.query } }
        reserve()
        assertTrue(library.any { it.method == "POST" && "\"action\":\"reserve\"" in it.body && "\"notice_id\":12" in it.body })
    }

    @Test
    fun aParentsLibraryRequestsCarryTheChosenChild() {
        configured("school-library-portal")
        signedIn("parent")
        launch()
        shows("Awa Diallo")
        compose.onNodeWithText("Awa Diallo").performClick()
        openLibrary()
        openCatalogue()
        reserve()
        // Keeps the catalogue GETs plus every POST. The set check proves both kinds were sent, and
        // the next check proves each one named the chosen child E1.
        val fromCatalogue = library.filter { "catalogue=1" in it.query || it.method == "POST" }
        assertEquals(setOf("GET", "POST"), fromCatalogue.map { it.method }.toSet())
        assertTrue(fromCatalogue.all { "matricule=E1" in it.query })
    }

    private fun openLibrary() {
        shows("Ma bibliothèque")
        // Takes the first of possibly several matches and scrolls it into view before clicking.
        compose.onAllNodesWithText("Ma bibliothèque")[0].performScrollTo().performClick()
        shows("Ma situation")
        shows("Le Petit Prince")
    }

    private fun openCatalogue() {
        compose.onNodeWithText("Parcourir le catalogue").performScrollTo().performClick()
        shows("Vingt mille lieues sous les mers")
        shows("Tous les exemplaires sont prêtés")
    }

    private fun reserve() {
        compose.onNodeWithText("Réserver").performClick()
        shows("Livre réservé : vous êtes 2e sur la liste.")
    }
}
