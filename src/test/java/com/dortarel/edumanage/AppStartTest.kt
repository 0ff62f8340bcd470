/*
 * Drives MainActivity through AppTestBase against the school server stub, covering the first-run
 * wizard, staff sign-in, dashboard navigation, logout and sign-in across recreation, device
 * approval, a blocked licence, the PIN lock and a school link. Each test first stores a school and
 * session with configured and signedIn where it needs them, then launches. It acts on nodes found
 * by their visible French text and waits with shows. Some tests then check the requests the stub
 * recorded, the stored preferences or the stored school.
 */
package com.dortarel.edumanage

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.license.SchoolHit
import com.dortarel.edumanage.security.AppLockManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start and the routes App.kt draws, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    /**
     * Fills both fields by their labels and submits; the password is always "secret", and only the
     * user name varies between tests.
     */
    private fun signIn(user: String) {
        compose.onNodeWithText("Identifiant").performTextInput(user)
        compose.onNodeWithText("Mot de passe").performTextInput("secret")
        compose.onNodeWithText("Se connecter").performClick()
    }

    @Test
    fun firstRunShowsTheWizardAndTheHubsRefusalLeavesTheAppUnconfigured() {
        // No configured call here, so the app starts with no stored school and opens the wizard.
        launch()
        shows("Trouvez votre\nétablissement")
        compose.onNodeWithText("Nom de l'école, ville…").performTextInput("Bâtisseurs")
        shows("Aucun établissement ne correspond à « Bâtisseurs ».")
        // The directory load failed at the hub: its notice offers a retry.
        shows("Réessayer")
        assertFalse(koin.get<ConfigStore>().isConfigured())
    }

    @Test
    fun staffSignInRefusesEmptyFieldsThenOpensTheDashboardTheSchoolServes() {
        configured()
        launch()
        shows("Identifiants")
        compose.onNodeWithText("Identifiants").performClick()
        // Submitting before typing anything checks the empty-field message before the real
        // sign-in.
        compose.onNodeWithText("Se connecter").performClick()
        shows("Saisissez votre identifiant et votre mot de passe.")
        signIn("mkabila")
        shows("Élèves inscrits")
        shows("Pédagogie")
        // This token is not the one signedIn would store, so the header shows the dashboard call
        // used the token obtained by this sign-in.
        assertEquals("Bearer jwt-enseignant-7", school!!.requests.last { it.path == "/dashboard/home.php" }.authorization)
    }

    @Test
    fun dashboardEntriesOpenTheirSectionWebPageAndNativeModuleAndBackReturns() {
        configured()
        signedIn()
        val scenario = launch()
        // Goes through the activity's OnBackPressedDispatcher, as the system back does; each press
        // below unwinds one level: web module, then the Pédagogie section.
        fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Élèves inscrits")
        compose.onNodeWithText("Ouvrir Pédagogie").performScrollTo().performClick()
        shows("Corps professoral")
        compose.onNodeWithText("Cahier de textes").performClick()
        shows("Cahier de textes · module web")
        back()
        shows("Corps professoral")
        back()
        shows("Élèves inscrits")
        openTile("Enseignants")
        shows("Liste enseignants")
        back()
        shows("Élèves inscrits")
    }

    @Test
    fun aPupilWhoLogsOutAndSignsInAgainStaysSignedInWhenTheActivityIsRecreated() {
        // The stub serves the school-portal-login data, and the student role is stored before
        // launch.
        configured("school-portal-login")
        signedIn("student")
        val scenario = launch()
        shows("Se déconnecter")
        compose.onNodeWithText("Se déconnecter").performScrollTo().performClick()
        // The first click only opens a confirmation; the second is limited to the dialog's button,
        // since the same label is still on the screen behind.
        compose.onNode(hasText("Se déconnecter") and hasAnyAncestor(isDialog())).performClick()
        shows("Identifiants")
        compose.onNodeWithText("Identifiants").performClick()
        signIn("nmwamba")
        shows("Neema Mwamba")
        // The request count taken before recreation marks where to look, so any logout call made
        // by the recreation would show up after it.
        val signIns = school!!.requests.size
        scenario.recreate()
        shows("Neema Mwamba")
        compose.waitForIdle()
        assertTrue(prefs.isLoggedIn)
        assertFalse(school!!.requests.drop(signIns).any { it.path == "/auth/logout.php" })
    }

    @Test
    fun anUnapprovedDeviceWaitsAndCancelSignsOut() {
        configured("school-admin")
        launch()
        shows("Identifiants")
        compose.onNodeWithText("Identifiants").performClick()
        signIn("admin")
        // The licence hub does not answer in these tests, so the app stays on this waiting screen;
        // its sign-out returns to sign-in and clears the login flag.
        shows("Le serveur de licence est injoignable. Nouvel essai dans quelques instants.")
        compose.onNodeWithText("Se déconnecter").performClick()
        shows("Identifiants")
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun aBlockedLicenceShowsTheAccountStateOverTheDashboard() {
        configured("school-blocked")
        signedIn()
        launch()
        shows("Votre abonnement est en pause")
        // The school serves no branding, so checking again does not lift the block.
        compose.onNodeWithText("Vérifier à nouveau").performClick()
        shows("L’abonnement est toujours en pause.")
        assertTrue(prefs.isLoggedIn)
    }

    @Test
    fun withAPinSetReturningToTheAppShowsTheLockAndTheRightPinOpensIt() {
        configured()
        signedIn()
        koin.get<AppLockManager>().enable("2468")
        val scenario = launch()
        // Dropping to CREATED and back to RESUMED acts as leaving and returning to the app, which
        // shows the lock while a PIN is enabled.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Application verrouillée")
        "2468".forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithText("OK").performClick()
        // Waits up to ten seconds for the lock title to vanish, which proves the PIN typed above
        // opened it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Application verrouillée")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aSchoolLinkOnAConfiguredAppAsksBeforeSwitching() {
        configured()
        // The link carries only the address; the name the dialog shows comes from this remembered
        // recent school.
        prefs.rememberRecentSchool(SchoolHit(31, "Lycée du Lac", urlPublic = "https://lac.example"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("edumanage://open?school=https://lac.example"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        launch(link)
        shows("Ouvrir Lycée du Lac ?")
        shows("Vous quitterez l'établissement actuel pour Lycée du Lac.")
        compose.onNodeWithText("Annuler").performClick()
        // Cancelling keeps the school that configured stored.
        assertEquals("Les Bâtisseurs", koin.get<ConfigStore>().load()?.ecoleNom)
    }
}
