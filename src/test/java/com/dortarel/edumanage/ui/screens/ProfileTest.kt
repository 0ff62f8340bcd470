package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Mon profil", opened from its dashboard tile. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTestBase() {
    @Test
    fun showsTheAccountTheSchoolReturnsAndLogoutReturnsToSignIn() {
        configured("school-notif")
        signedIn()
        launch()
        openTile("Mon profil")
        shows("Marie Kabila Ngoy")
        shows("Les Bâtisseurs")
        compose.onNodeWithContentDescription("Déconnexion").performClick()
        shows("Identifiants")
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun aFailedUpdateCheckShowsItsErrorAndNotThatTheAppIsUpToDate() {
        // The stand-in has no app/version.php: the check gets a 404.
        configured("school-notif")
        signedIn()
        launch()
        openTile("Mon profil")
        shows("À propos de l'application")
        compose.onNodeWithText("À propos de l'application").performScrollTo().performClick()
        shows("Rechercher une mise à jour")
        compose.onNodeWithText("Rechercher une mise à jour").performClick()
        val error = hasText("L’établissement n’a pas encore l’API mobile", substring = true)
        compose.waitUntil(15_000) { compose.onAllNodes(error or hasText("Application à jour.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Application à jour.").assertDoesNotExist()
        compose.onNode(error).assertExists()
    }
}
