package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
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
}
