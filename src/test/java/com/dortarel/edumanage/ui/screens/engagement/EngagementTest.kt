/*
 * Covers the rules screen for two roles: an admin reads the articles and opens one, and a student
 * whose signature the school refuses keeps the confirmation dialog up with the school's message.
 */
package com.dortarel.edumanage.ui.screens.engagement

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * "Règlement & engagement" from the staff dashboard: the rules' articles, signing left to pupils
 * and parents; opening an article shows its full text.
 */
@RunWith(RobolectricTestRunner::class)
class EngagementTest : AppTestBase() {
    @Test
    fun listsArticlesAndOpensOne() {
        configured("school-misc")
        signedIn("admin")
        launch()
        openTile("Règlement & engagement")
        shows("Art. 9 · Respect des enseignants")
        shows("2 catégories")
        // Staff accounts get this note in place of a sign button.
        shows("Signature réservée aux élèves et parents.")
        compose.onNodeWithText("Art. 9 · Respect des enseignants").performClick()
        shows("Tout manque de respect envers un enseignant est une faute grave.")
    }

    @Test
    fun aSignatureTheSchoolRefusesKeepsTheDialogOpenWithItsMessage() {
        configured("school-engagement")
        signedIn("student")
        launch()
        shows("Plus")
        // For a student the tile sits behind the "Plus" entry, so that entry is opened first.
        compose.onNodeWithText("Plus").performClick()
        openTile("Règlement & engagement")
        shows("Signer l'engagement")
        compose.onNodeWithText("Signer l'engagement").performClick()
        // "Confirmer la signature" is looked up only inside the dialog, so a node with the same
        // text elsewhere on the screen cannot be clicked by mistake.
        compose.onNode(hasText("Confirmer la signature") and hasAnyAncestor(isDialog())).performClick()
        shows("La signature n'a pas pu être enregistrée.")
        // The dialog must still be there after the refusal; a failed signature does not close it.
        compose.onNode(hasText("Confirmer la signature") and hasAnyAncestor(isDialog())).assertExists()
        // Shows that the refusal came back from a real sign request and not from a check made
        // before sending.
        assertTrue(school!!.requests.any { it.path == "/engagement/engagement.php" && "\"sign\"" in it.body })
    }
}
