/*
 * One test: a student opens a conversation from the messaging tile, reads its message and replies,
 * and the reply must reach the school's messages endpoint.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The portal messaging, opened from the student's home through the portals registry. */
@RunWith(RobolectricTestRunner::class)
class PortalChatTest : AppTestBase() {
    @Test
    fun aStudentOpensAConversationAndHisReplyReachesTheSchool() {
        configured("school-portals")
        signedIn("student")
        launch()
        openTile("Messagerie")
        shows("Réunion des parents")
        shows("1 non lu(s)")
        compose.onNodeWithText("Réunion des parents").performClick()
        shows("La réunion est à 10 h.")
        // The conversation screen has a single text field, so hasSetTextAction finds that field
        // alone.
        compose.onNode(hasSetTextAction()).performTextInput("Merci, je serai là.")
        compose.onNodeWithText("Envoyer").performClick()
        compose.waitForIdle()
        // No assert follows: waitUntil throws after 15 seconds if no POST carries conversation 7
        // and the typed text, and that fails the test.
        compose.waitUntil(15_000) {
            school!!.requests.any { it.method == "POST" && it.path == "/portal/messages.php" && "\"conversation_id\":7" in it.body && "Merci, je serai là." in it.body }
        }
    }
}
