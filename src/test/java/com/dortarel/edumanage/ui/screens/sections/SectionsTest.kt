/*
 * Opens the TENAFEP section page as admin and checks the listed candidates. It then imports the
 * eligible ones and inspects the single POST that results.
 */
package com.dortarel.edumanage.ui.screens.sections

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A section page the school maps to a native screen: the TENAFEP candidates and their import. */
@RunWith(RobolectricTestRunner::class)
class SectionsTest : AppTestBase() {
    @Test
    fun theTenafepPageListsTheSchoolsCandidatesAndImportsTheEligibleOnes() {
        configured("school-sections")
        signedIn("admin")
        launch()
        openTile("Primaire · TENAFEP")
        shows("Candidats 6ème Primaire · 2026-2027")
        shows("Kalala Ruth")
        shows("🎓 Lycée Wima")

        compose.onNodeWithText("Importer les éligibles").performScrollTo().performClick()
        shows("1 candidat éligible inscrit.")

        // single fails the test if the import POST was sent zero times or more than once, so a
        // repeated tap or a retry would show here.
        val import = school!!.requests.single { it.method == "POST" && it.path == "/sections/tenafep.php" }
        // The body is passed as the failure message, so a mismatch prints what was actually sent.
        assertTrue(import.body, import.body.contains("\"action\":\"inscrire_tous\"") && import.body.contains("\"annee\":\"2026-2027\""))
    }
}
