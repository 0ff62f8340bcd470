/*
 * Signs in as a pupil or a parent and opens the portal's Plus menu, whose entries come from
 * menu.php. Both paths must reach the bulletins page with the same figures. A parent first picks a
 * child, and the bulletins request must carry that child's matricule. A third case checks that an
 * account the school places in the portal gets the portal home.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The portal home's "Plus": the account's own menu from menu.php, whose entries open their native pages. */
@RunWith(RobolectricTestRunner::class)
class PortalMenuTest : AppTestBase() {
    @Test
    fun aPupilsPlusListsTheirPagesAndOpensTheirBulletins() {
        configured("school-smallfixes")
        signedIn("student")
        launch()
        plusOpensBulletins()
    }

    @Test
    fun aParentsPlusOpensTheBulletinsOfTheChosenChild() {
        configured("school-smallfixes")
        signedIn("parent")
        launch()
        shows("Jean Diallo")
        // Picking Awa makes her the child whose matricule, E1, the bulletins request must carry.
        compose.onNodeWithText("Awa Diallo").performClick()
        plusOpensBulletins()
        assertTrue(school!!.requests.any { it.path == "/portal/bulletins.php" && "matricule=E1" in it.query })
    }

    @Test
    fun anAccountTheSchoolPutsInThePortalGetsThePortalHome() {
        configured("school-portal-login")
        signedIn("eleve")
        launch()
        shows("Neema Mwamba")
    }

    private fun plusOpensBulletins() {
        shows("Plus")
        compose.onNodeWithText("Plus").performClick()
        shows("Codes famille")
        shows("Mon dossier")
        compose.onNodeWithText("Mes bulletins").performClick()
        shows("2025-2026 (S1)")
        shows("12 évaluation(s) • 9 note(s) publiée(s)")
    }
}
