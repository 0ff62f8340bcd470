/*
 * Tests the evaluator administration pages that an admin reaches from the dashboard tile. open
 * sets up the session, checks the home counts the school serves and taps the page; each test then
 * acts on that page and asserts with sent. sent passes when any POST whose path ends with the
 * action endpoint contains all the given fragments, in any order and anywhere in the body.
 */
package com.dortarel.edumanage.ui.screens.evaluator

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Evaluator administration, opened from its dashboard tile: home counts, approvals, teams, links. */
@RunWith(RobolectricTestRunner::class)
class EvaluatorAdminTest : AppTestBase() {
    /**
     * Must be the first call of each test, since it configures the school, signs in and launches
     * the app.
     */
    private fun open(page: String) {
        configured("school-evaluatoradmin")
        signedIn("admin")
        launch()
        openTile("Évaluations (application)")
        shows("9 comptes · 2 superviseurs")
        shows("3 commissions · 2 missions")
        compose.onNodeWithText(page).performClick()
    }

    /**
     * Any matching request made earlier in the test also satisfies it, so checking a second action
     * needs a fragment the first did not send, such as the session id.
     */
    private fun sent(vararg parts: String) = assertTrue(school!!.requests.any { r ->
        r.method == "POST" && r.path.endsWith("/evaluator_admin/action.php") && parts.all { r.body.contains(it) }
    })

    @Test
    fun approvingAPendingMemberSendsItsSessionAndARefusalShowsTheServersMessage() {
        open("Approbations")
        shows("Approuver l’action")
        // The two pending entries are told apart by position: index 0 carries session 11, which
        // the school approves, and index 1 carries session 12, which it refuses.
        compose.onAllNodesWithText("Approuver l’action")[0].performClick()
        shows("Session approuvée.")
        sent("\"action\":\"approve\"", "\"session\":11")
        compose.onAllNodesWithText("Approuver l’action")[1].performClick()
        shows("Cette demande a expiré.")
        sent("\"session\":12")
    }

    @Test
    fun creatingATeamSendsTheChosenValues() {
        open("Commissions")
        shows("Commission Kinshasa")
        compose.onNodeWithContentDescription("Ajouter").performClick()
        shows("Nouvelle commission")
        // Fetched once, with the fields taken in screen order: name, start date, end date.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Commission Lubumbashi")
        // The period is chosen by its label and sent as the code "P2".
        compose.onNodeWithText("2e période").performClick()
        fields[1].performTextInput("2026-03-01")
        fields[2].performTextInput("2026-03-15")
        compose.onNodeWithText("Créer").performClick()
        shows("Commission créée.")
        sent("\"create_team\"", "\"name\":\"Commission Lubumbashi\"", "\"period\":\"P2\"", "\"start\":\"2026-03-01\"", "\"end\":\"2026-03-15\"")
    }

    @Test
    fun revokingALinkSendsItsIdAfterConfirmation() {
        open("Liens d’accès")
        shows("Lien de Jean Mukendi")
        compose.onNodeWithText("Révoquer").performClick()
        shows("Révoquer le lien de Lien de Jean Mukendi ?")
        // The list's button and the confirmation's button share the text "Révoquer"; the last node
        // is the confirmation's, which sends the revoke.
        compose.onAllNodesWithText("Révoquer").onLast().performClick()
        shows("Lien révoqué.")
        sent("\"action\":\"link_revoke\"", "\"link\":7")
    }
}
