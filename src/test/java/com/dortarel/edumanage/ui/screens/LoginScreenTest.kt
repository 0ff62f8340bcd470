package com.dortarel.edumanage.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.AccessBlock
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.network.EduApiClient
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import com.dortarel.edumanage.platform.PreferenceStorage
import com.dortarel.edumanage.platform.SecureStorage
import com.dortarel.edumanage.stubs.SchoolServerStub
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Sign-in on the login screen against the school server stand-in, then the gates after it: device
 * approval by the licence hub, which does not answer, and the blocked-account overlay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class LoginScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    private val compose = createComposeRule()
    // The compose rule's host activity is not in the app's manifest: it is declared to the package
    // manager before the rule starts it.
    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hostActivity).around(compose)
    private lateinit var school: SchoolServerStub
    private lateinit var prefs: AppPreferences
    private lateinit var koin: Koin

    @Before
    fun start() {
        school = SchoolServerStub(Paths.get(javaClass.getResource("/school-api")!!.toURI()))
        val storage: PreferenceStorage = SecureStorage(ApplicationProvider.getApplicationContext<Context>())
        stopKoin() // the one EduManageApp started
        koin = startKoin {
            modules(module {
                single { storage }
                single { AppPreferences(get()) }
                single { ConfigStore(get()) }
                single { EduApiClient(get(), get()) }
                single { LicenseManager(get(), get()) }
            })
        }.koin
        prefs = koin.get()
        koin.get<ConfigStore>().save(
            SchoolConfig(ecoleId = "12", ecoleNom = "Les Bâtisseurs", urlPublic = "https://batisseurs.example", urlApi = school.url, cleLicence = "LIC-12"),
        )
    }

    @After
    fun stop() {
        stopKoin()
        school.close()
    }

    @Test
    fun emptyFieldsAreRefusedThenTeacherCredentialsSignIn() {
        var outcome = ""
        compose.setContent { KoinContext(koin) { LoginScreen(onLoggedIn = { outcome = "in" }, onDeviceWait = { outcome = "wait" }, onChangeSchool = {}) } }
        compose.onNodeWithText("Identifiants").performClick()
        compose.onNodeWithText("Se connecter").performClick()
        compose.onNodeWithText("Saisissez votre identifiant et votre mot de passe.").assertExists()
        assertEquals(emptyList<Any>(), school.requests)

        compose.onNodeWithText("Identifiant").performTextInput("mkabila")
        compose.onNodeWithText("Mot de passe").performTextInput("secret")
        compose.onNodeWithText("Se connecter").performClick()
        compose.waitUntil(10_000) { outcome.isNotEmpty() }

        // A teacher needs no device approval, so the hub's silence does not hold the sign-in.
        assertEquals("in", outcome)
        assertEquals("/auth/login.php", school.requests.single().path)
        assertEquals("jwt-enseignant-7", prefs.jwtToken)
    }

    @Test
    fun aDeviceTheHubHasNotApprovedWaitsAndCancelLeaves() {
        signedInAsAdmin()
        var outcome = ""
        compose.setContent { KoinContext(koin) { DeviceWaitScreen(onApproved = { outcome = "approved" }, onCancel = { outcome = "cancel" }) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Le serveur de licence est injoignable. Nouvel essai dans quelques instants.") == 1 }
        assertEquals("", outcome)
        compose.onNodeWithText("Se déconnecter").performClick()
        assertEquals("cancel", outcome)
    }

    @Test
    fun aPausedSubscriptionStaysBlockedUntilTheSchoolAnswers() {
        signedInAsAdmin()
        var restored = false
        compose.setContent {
            KoinContext(koin) { AccountStateScreen(AccessBlock(status = "paused", expiresAt = "2026-01-31"), { restored = true }, { _, _ -> }, {}) }
        }
        compose.onNodeWithText("Votre abonnement est en pause").assertExists()
        compose.onNodeWithText("Reprendre mon abonnement").assertExists()
        compose.onNodeWithText("Vérifier à nouveau").performClick()
        // The stand-in serves no branding: access is not restored.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("L’abonnement est toujours en pause.") == 1 }
        assertFalse(restored)
    }

    private fun signedInAsAdmin() {
        prefs.jwtToken = "jwt-admin"
        prefs.userRole = "admin"
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
