package com.dortarel.edumanage

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.AccessEvents
import com.dortarel.edumanage.data.license.SchoolHit
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import com.dortarel.edumanage.security.AppLockManager
import com.dortarel.edumanage.stubs.SchoolServerStub
import com.dortarel.edumanage.ui.nav.SchoolLink
import com.dortarel.edumanage.ui.screens.DashboardReturn
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.ComposeContextWrapper
import org.koin.compose.LocalKoinApplication
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app as a user opens it: EduManageApp and MainActivity, with the school stand-in behind a
 * stored school (the licence hub does not answer here, so every test but the first starts behind
 * its check).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    @get:Rule val compose = createEmptyComposeRule()
    private var school: SchoolServerStub? = null
    private val koin get() = GlobalContext.get()
    private val prefs get() = koin.get<AppPreferences>()

    /**
     * What a fresh process has: Koin's Compose default keeps the first Koin it meets in a process,
     * while each test's EduManageApp starts a new graph, so the default is pointed at this one;
     * and the dashboard's process-wide memory starts empty.
     */
    @Before
    fun freshProcess() {
        val holder = CompositionLocal::class.java.getMethod("getDefaultValueHolder\$runtime").invoke(LocalKoinApplication)
        (holder.javaClass.getDeclaredMethod("getCurrent").apply { isAccessible = true }.invoke(holder) as ComposeContextWrapper<*>).resetValue()
        DashboardReturn.reset()
    }

    @After
    fun stop() {
        school?.close()
        AccessEvents.restored()
        SchoolLink.consume()
    }

    /** A school chosen earlier through the hub, whose API is the stand-in serving [data]. */
    private fun configured(data: String = "school-api") {
        val stub = SchoolServerStub(Paths.get(javaClass.getResource("/$data")!!.toURI())).also { school = it }
        koin.get<ConfigStore>().save(
            SchoolConfig(ecoleId = "12", ecoleNom = "Les Bâtisseurs", urlPublic = "https://batisseurs.example", urlApi = stub.url, cleLicence = "LIC-12"),
        )
    }

    private fun signedInAsTeacher() {
        prefs.jwtToken = "jwt-enseignant-7"
        prefs.userRole = "teacher"
        prefs.userName = "Marie Kabila"
    }

    private fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    private fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(user: String) {
        compose.onNodeWithText("Identifiant").performTextInput(user)
        compose.onNodeWithText("Mot de passe").performTextInput("secret")
        compose.onNodeWithText("Se connecter").performClick()
    }

    @Test
    fun firstRunShowsTheWizardAndTheHubsRefusalLeavesTheAppUnconfigured() {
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
        compose.onNodeWithText("Se connecter").performClick()
        shows("Saisissez votre identifiant et votre mot de passe.")
        signIn("mkabila")
        shows("Élèves inscrits")
        shows("Pédagogie")
        assertEquals("Bearer jwt-enseignant-7", school!!.requests.last { it.path == "/dashboard/home.php" }.authorization)
    }

    @Test
    fun dashboardEntriesOpenTheirSectionWebPageAndNativeModuleAndBackReturns() {
        configured()
        signedInAsTeacher()
        val scenario = launch()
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
        compose.onNodeWithText("Enseignants").performScrollTo().performClick()
        shows("Liste enseignants")
        back()
        shows("Élèves inscrits")
    }

    @Test
    fun anUnapprovedDeviceWaitsAndCancelSignsOut() {
        configured("school-admin")
        launch()
        shows("Identifiants")
        compose.onNodeWithText("Identifiants").performClick()
        signIn("admin")
        shows("Le serveur de licence est injoignable. Nouvel essai dans quelques instants.")
        compose.onNodeWithText("Se déconnecter").performClick()
        shows("Identifiants")
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun aBlockedLicenceShowsTheAccountStateOverTheDashboard() {
        configured("school-blocked")
        signedInAsTeacher()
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
        signedInAsTeacher()
        koin.get<AppLockManager>().enable("2468")
        val scenario = launch()
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Application verrouillée")
        "2468".forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Application verrouillée")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aSchoolLinkOnAConfiguredAppAsksBeforeSwitching() {
        configured()
        prefs.rememberRecentSchool(SchoolHit(31, "Lycée du Lac", urlPublic = "https://lac.example"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("edumanage://open?school=https://lac.example"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        launch(link)
        shows("Ouvrir Lycée du Lac ?")
        shows("Vous quitterez l'établissement actuel pour Lycée du Lac.")
        compose.onNodeWithText("Annuler").performClick()
        assertEquals("Les Bâtisseurs", koin.get<ConfigStore>().load()?.ecoleNom)
    }
}
