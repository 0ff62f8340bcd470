/*
 * Starts the Google sign-in, then hands the running activity a view intent with the browser's
 * return link. A link with a code must end on the dashboard after one login request carrying that
 * code. A link with only an error must say the sign-in was cancelled.
 */
package com.dortarel.edumanage.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Continuer avec Google": the browser's google-auth link, delivered to the running activity, ends the sign-in. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest : AppTestBase() {
    @Test
    fun theReturnedCodeSignsInAndShowsTheDashboard() {
        backFromGoogle("edumanage://google-auth?code=G-123")
        shows("Discipline")
        assertTrue(school!!.requests.single { it.path == "/auth/google_login.php" }.body.contains("G-123"))
        assertTrue(prefs.isLoggedIn)
    }

    @Test
    fun aLinkWithAnErrorAndNoCodeSaysTheSignInWasCancelled() {
        backFromGoogle("edumanage://google-auth?error=access_denied")
        shows("Connexion Google annulée.")
    }

    private fun backFromGoogle(link: String) {
        configured("school-smallfixes")
        val scenario = launch()
        shows("Continuer avec Google")
        compose.onNodeWithText("Continuer avec Google").performScrollTo().performClick()
        // Lets the click's work settle before the return link arrives.
        compose.waitForIdle()
        // callActivityOnNewIntent delivers the link to the existing activity instead of starting a
        // new one.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    }
}
