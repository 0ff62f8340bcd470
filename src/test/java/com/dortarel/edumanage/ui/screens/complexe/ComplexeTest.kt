/*
 * Each test prepares the complex fixture as admin, optionally stores a structure scope, launches
 * and opens one tile. The tests cover the consolidated view and the school list, from a school
 * down to one of its section pages. The edit form of school 5 is checked three ways: saving a new
 * name, toggling the status and refusing an empty name, each judged by the POSTs sent to
 * structure.php.
 */
package com.dortarel.edumanage.ui.screens.complexe

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The school complex: consolidated view, the schools and one school's page, its edit form. */
@RunWith(RobolectricTestRunner::class)
class ComplexeTest : AppTestBase() {
    /**
     * The scope is stored in preferences before launch; the default null is stored as it stands.
     */
    private fun open(tile: String, scope: Int? = null) {
        configured("school-complexe")
        signedIn("admin")
        prefs.structureScope = scope
        launch()
        openTile(tile)
    }

    /** "Mon école" (the signed-in user's school, structure 5) opened on its edit form. */
    private fun editMySchool() {
        open("Mon école", scope = 5)
        // The school's score before any edit; after saving, the answer shows 80/100.
        shows("68/100")
        compose.onNodeWithText("Modifier l'école").performClick()
        shows("Nom de l'école")
    }

    /**
     * endsWith matches the path whatever prefix comes before it.
     */
    private fun structurePosts() = school!!.requests.filter { it.method == "POST" && it.path.endsWith("/complexe/structure.php") }

    @Test
    fun theConsolidatedViewShowsTheComplexFiguresAndRisks() {
        open("Vue consolidée")
        shows("72/100")
        shows("2/2")
        shows("41")
        // performScrollToNode brings rows that are not yet on screen into view before they are
        // checked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("4e B · Secondaire"))
        shows("29 élève(s)")
        // Reaching this row is the check: the scroll fails if no node has this text.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Lycée Lumumba : solde négatif"))
    }

    @Test
    fun theSchoolListOpensASchoolAndItsSectionPage() {
        open("Gestion des écoles")
        shows("Lycée Lumumba")
        compose.onNodeWithText("EP Les Bâtisseurs").performClick()
        shows("Directeur Paul Ilunga")
        compose.onNodeWithText("Primaire").performScrollTo().performClick()
        shows("Salle Lumumba")
        assertTrue(school!!.requests.any { it.path.endsWith("/complexe/structure.php") && it.query.contains("id=5") })
        assertTrue(school!!.requests.any { it.path.endsWith("/complexe/section.php") && it.query.contains("id=3") })
    }

    @Test
    fun savingTheEditedSchoolSendsTheFormAndShowsTheAnswer() {
        editMySchool()
        compose.onNode(hasText("Nom de l'école") and hasSetTextAction()).performTextReplacement("EP Horizon")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        shows("80/100")
        // single(): exactly one POST, carrying the new name and id 5.
        assertTrue(structurePosts().single().body.let { it.contains("\"nom\":\"EP Horizon\"") && it.contains("\"id\":5") })
    }

    @Test
    fun theStatusSwitchSendsTheToggle() {
        editMySchool()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The toggle is sent on its own, without pressing Enregistrer, so the test waits for that
        // POST.
        compose.waitUntil(15_000) { structurePosts().any { it.body.contains("\"action\":\"toggle\"") && it.body.contains("\"id\":5") } }
    }

    @Test
    fun anEmptyNameIsRefusedWithTheFormsMessage() {
        editMySchool()
        compose.onNode(hasText("Nom de l'école") and hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        shows("Le nom est obligatoire.")
        // No POST at all: the empty name is stopped in the form.
        assertFalse(structurePosts().any())
    }
}
