package com.dortarel.edumanage.ui.screens.system

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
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
        compose.onAllNodesWithText("Désactiver")[0].performClick()
        shows("Statut utilisateur mis à jour.")
        assertTrue(school!!.requests.any {
            it.path.endsWith("/system/users.php") && it.body.contains("\"set_active\"") && it.body.contains("\"id\":5") && it.body.contains("\"active\":false")
        })
    }
}
