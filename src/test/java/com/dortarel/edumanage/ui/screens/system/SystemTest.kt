/*
 * Drives the system administration hub as admin. One test deactivates an account and checks the
 * request it sends. The other creates an account with a double tap and checks that only one create
 * request reaches the server. Both read the log held by `school` after waiting for the
 * confirmation text.
 */
package com.dortarel.edumanage.ui.screens.system

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** System administration: the hub's module tiles lead to the accounts, where one is deactivated. */
@RunWith(RobolectricTestRunner::class)
class SystemTest : AppTestBase() {
    @Test
    fun theHubOpensTheAccountsAndDeactivatingOneSendsItsId() {
        configured("school-system")
        signedIn("admin")
        launch()
        openTile("Système")
        shows("12 utilisateur(s) · 10 actif(s)")
        shows("Journal d'audit")
        compose.onNodeWithText("Comptes").performClick()
        shows("Jean Mukendi")
        shows("2/2 actif(s)")
        // Clicks the first Désactiver button. The assertion below expects that row's user id 5
        // with active set to false.
        compose.onAllNodesWithText("Désactiver")[0].performClick()
        shows("Statut utilisateur mis à jour.")
        assertTrue(school!!.requests.any {
            it.path.endsWith("/system/users.php") && it.body.contains("\"set_active\"") && it.body.contains("\"id\":5") && it.body.contains("\"active\":false")
        })
    }

    @Test
    fun aDoubleTapOnCreerSendsOneCreateRequest() {
        configured("school-system")
        signedIn("admin")
        launch()
        openTile("Système")
        shows("Comptes")
        compose.onNodeWithText("Comptes").performClick()
        shows("Nouvel utilisateur")
        compose.onNodeWithText("Nouvel utilisateur").performClick()
        // Combining hasText with hasSetTextAction picks the editable field whose text includes the
        // label, not a bare label node.
        compose.onNode(hasText("Identifiant de connexion") and hasSetTextAction()).performTextInput("pkasongo")
        compose.onNode(hasText("Mot de passe initial") and hasSetTextAction()).performTextInput("abcd1")
        // Both taps land before the first request can answer.
        compose.onNodeWithText("Créer").performScrollTo().performTouchInput { doubleClick() }
        shows("Compte créé.")
        // Lets pending UI work settle before the log is counted.
        compose.waitForIdle()
        val creates = school!!.requests.filter { it.path == "/system/users.php" && it.body.contains("\"create\"") }
        assertEquals(1, creates.size)
        assertTrue(creates[0].body, creates[0].body.contains("\"username\":\"pkasongo\""))
    }
}
