/*
 * Two profile views, each configured from its own school fixture: a pupil fills in open fields of
 * the record form while a locked field stays disabled, and a parent sees their account and
 * children.
 */
package com.dortarel.edumanage.ui.screens.portals

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Profil élève", opened from the portal home: the pupil's record and its edit form, the parent's account. */
@RunWith(RobolectricTestRunner::class)
class PortalProfileTest : AppTestBase() {
    @Test
    fun aPupilCompletesTheirRecordAndALockedFieldStaysClosed() {
        configured("school-profile-portal/pupil")
        signedIn("student")
        launch()
        openTile("Mon profil")
        // Four of seven fields are filled before editing; the form opens from this summary.
        shows("4/7 informations renseignées")
        compose.onNodeWithText("Compléter ma fiche").performScrollTo().performClick()
        shows("Verrouillée")
        // The locked field's label belongs to a disabled node, so the field cannot be edited.
        compose.onNodeWithText("Nom complet du père").assertIsNotEnabled()
        // Matching the label together with a text action picks the editable field, and
        // performTextReplacement clears any existing value first.
        compose.onNode(hasText("Lieu de naissance") and hasSetTextAction()).performScrollTo().performTextReplacement("Goma")
        compose.onNode(hasText("Adresse complète") and hasSetTextAction()).performScrollTo().performTextReplacement("12, avenue du Lac")
        compose.onNodeWithText("Enregistrer ma fiche").performScrollTo().performClick()
        shows("Fiche enregistrée. Merci !")
        // single fails unless exactly one save was posted; the form's field keys are lieunaiss and
        // adresseComplete.
        val save = school!!.requests.single { it.method == "POST" && it.path == "/portal/profil.php" }
        assertTrue(save.body, "\"lieunaiss\":\"Goma\"" in save.body && "\"adresseComplete\":\"12, avenue du Lac\"" in save.body)
    }

    @Test
    fun aParentSeesTheirAccountAndTheirChildren() {
        configured("school-profile-portal/parent")
        signedIn("parent")
        launch()
        openTile("Mon profil")
        // Shows the account name, then the family code, then the child's class and name.
        shows("Joseph Diallo")
        shows("FAM-2291")
        shows("6e A · E1")
        shows("Jean Diallo")
    }
}
