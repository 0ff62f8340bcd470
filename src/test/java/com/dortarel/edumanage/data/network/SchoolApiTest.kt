/*
 * Exercises the school API client, the stored preferences, the push poller and the licence manager
 * against a local server that answers from the fixture files under /school-api. Each test gets its
 * own Koin graph, in which every component reads and writes one SecureStorage-backed preference
 * store, plus its own server. The keystore stub is installed once before any storage exists. Then
 * start replaces any running Koin graph, and stop closes the graph and the server. It also clears
 * the global access block, which one test raises on purpose.
 */
package com.dortarel.edumanage.data.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.license.AccessEvents
import com.dortarel.edumanage.data.license.LicenseManager
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.push.PushService
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import com.dortarel.edumanage.platform.LocalNotifier
import com.dortarel.edumanage.platform.PreferenceStorage
import com.dortarel.edumanage.platform.SecureStorage
import com.dortarel.edumanage.stubs.SchoolServerStub
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.writeText
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The school API client against the school server stand-in, wired as di/SharedModule wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SchoolApiTest {
    companion object {
        /**
         * Runs once before any test, ahead of every SecureStorage that start builds.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    /**
     * A getter rather than a stored value, because Robolectric hands each test a fresh application
     * and the context must be the current one.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Recreated in start and closed in stop, so no test sees another's recorded requests.
     */
    private lateinit var school: SchoolServerStub
    private lateinit var koin: Koin

    // The bindings of preferencesModule and sharedModule that these jobs use (SharedModule is not
    // in the build yet).
    private fun appModule(storage: PreferenceStorage) = module {
        // The only PreferenceStorage binding, so AppPreferences and ConfigStore, and everything
        // built on them, share one store.
        single { storage }
        single { AppPreferences(get()) }
        single { ConfigStore(get()) }
        // Each get() is resolved by type among the singles of this module, so a constructor
        // needing a type not bound here fails when first resolved.
        single { EduApiClient(get(), get()) }
        single { LicenseManager(get(), get()) }
        single { LocalNotifier() }
        single { PushService(get(), get(), get()) }
    }

    @Before
    fun start() {
        // The fixture folder must be on the test classpath; the !! fails at once if it is not.
        school = SchoolServerStub(Paths.get(javaClass.getResource("/school-api")!!.toURI()))
        // startKoin refuses to start while a global graph exists, so any earlier one is stopped
        // first.
        stopKoin() // the one EduManageApp started
        // Builds a new SecureStorage over the current context so the graph uses this test's
        // application.
        koin = startKoin { modules(appModule(SecureStorage(context))) }.koin
    }

    @After
    fun stop() {
        // The graph goes first, then the server it was calling. Resetting the global access block
        // last keeps the licence test's block from making the no-block assertion of the 404 test
        // fail.
        stopKoin()
        school.close()
        AccessEvents.restored()
    }

    /** Behind the licence hub: a stored school whose API is the stand-in. */
    private fun configureSchool(urlApi: String = school.url) = koin.get<ConfigStore>().save(
        SchoolConfig(
            ecoleId = "12", ecoleNom = "Complexe scolaire Les Bâtisseurs", urlPublic = "https://batisseurs.example",
            urlApi = urlApi, cleLicence = "LIC-12",
        ),
    )

    @Test
    fun signInStoresTheSessionAndTheNextCallCarriesTheToken() = runBlocking {
        // Without a saved school the client has no API URL to call.
        configureSchool()
        val api = koin.get<EduApiClient>()
        val prefs = koin.get<AppPreferences>()

        // getOrThrow turns a failed Result into a test failure with its cause.
        api.login(LoginRequest("mkabila", "secret", device = "Pixel 8")).getOrThrow()
        assertTrue(prefs.isLoggedIn)
        assertEquals("jwt-enseignant-7", prefs.jwtToken)
        assertEquals("refresh-7", prefs.refreshToken)
        assertEquals("7", prefs.userId)
        assertEquals("Marie Kabila", prefs.userName)
        assertEquals("teacher", prefs.userRole)
        assertEquals("ENS-007", prefs.matricule)
        // single() also checks that sign-in made exactly one request.
        val signIn = school.requests.single()
        // The sign-in request itself goes out without an Authorization header.
        assertNull(signIn.authorization)
        assertEquals("mkabila", Json.parseToJsonElement(signIn.body).jsonObject["username"]?.jsonPrimitive?.content)

        api.me().getOrThrow()
        assertEquals("/auth/me.php", school.requests.last().path)
        assertEquals("Bearer jwt-enseignant-7", school.requests.last().authorization)
        // The compta right is only known after the profile answer, not from sign-in.
        assertTrue(prefs.canCompta)
        // The key joins the API URL and the user id with bars; its last field is empty for this
        // account.
        assertEquals("${school.url}|7|", api.dataContextKey())

        api.logout()
        assertFalse(prefs.isLoggedIn)
        // Logging out also removes the context key, so nothing keyed by it is reachable.
        assertNull(api.dataContextKey())
    }

    @Test
    fun aLicenseBlockedAnswerRaisesTheAccessBlock() = runBlocking {
        configureSchool()
        // The school's answer is decoded into an ApiHttpException carrying its error code; the
        // message is the app's own text, not the server's.
        val failure = koin.get<EduApiClient>().systemOverview().exceptionOrNull() as ApiHttpException
        assertEquals("license_blocked", failure.errorCode)
        assertEquals("Service momentanément indisponible. Vos données sont conservées.", failure.message)
        // The !! fails the test if no block was raised. Status, level and message are taken from
        // the school's answer.
        val block = AccessEvents.block.value!!
        assertEquals("expired", block.status)
        assertEquals(2, block.level)
        assertEquals("Licence expirée le 31/08.", block.message)
    }

    @Test
    fun anEndpointTheSchoolLacksFailsWithoutBlockingAccess() = runBlocking {
        configureSchool()
        // The cast fails if the error is not an ApiHttpException.
        val failure = koin.get<EduApiClient>().systemRoles().exceptionOrNull() as ApiHttpException
        assertEquals(404, failure.statusCode)
        assertEquals("L’établissement n’a pas encore l’API mobile. Réessayez après configuration.", failure.message)
        // A missing endpoint fails only this call; the global block stays empty.
        assertNull(AccessEvents.block.value)
    }

    @Test
    fun financeAndLibraryExtensionsDecodeTheSchoolAnswers() = runBlocking {
        configureSchool()
        val api = koin.get<EduApiClient>()

        val context = api.finPaymentContext("EL-0042").getOrThrow()
        // The payment context is a GET carrying the pupil's code in the query and no amount.
        assertEquals("GET", school.requests.last().method)
        assertTrue(school.requests.last().query.contains("matricule=EL-0042"))
        assertFalse(school.requests.last().query.contains("montant"))
        assertEquals("Tshibangu Grace", context.eleve.nom)
        assertEquals(2850.0, context.taux, 0.0)
        assertTrue(context.canWrite)
        assertEquals(80.5, context.situation.detteCourante, 0.0)
        assertEquals(listOf("cash", "mobile"), context.methodes.map { it.code })
        assertEquals(80.5, context.frais.single().restant, 0.0)

        // A null duree must be left out of the body, which the exact key set below checks.
        val lend = api.loanDeskLend(idEmpr = 15, explId = 301, duree = null).getOrThrow()
        assertTrue(lend.ok)
        assertEquals("2025-10-20", lend.retour)
        val post = school.requests.last()
        assertEquals("POST" to "/library/loans.php", post.method to post.path)
        val body = Json.parseToJsonElement(post.body).jsonObject
        // Exactly these three keys: no null duree and no extra fields.
        assertEquals(setOf("action", "id_empr", "expl_id"), body.keys)
    }

    @Test
    fun theFirstPollOnlySetsTheCursorThenNewNotificationsAreDelivered() = runBlocking {
        val folder = Files.createTempDirectory("school-notifications")
        val list = folder.resolve("notifications/list.php.json").also { Files.createDirectories(it.parent) }
        // A second server over a temporary folder, so the test can rewrite the answer between
        // polls; use closes it.
        SchoolServerStub(folder).use { notifications ->
            configureSchool(notifications.url)
            val prefs = koin.get<AppPreferences>()
            // The session is set directly rather than through a sign-in request.
            prefs.jwtToken = "jwt-parent"
            prefs.userId = "31"
            val push = koin.get<PushService>()

            list.writeText("""{"notifications": [{"id": 12, "titre": "Ancienne"}, {"id": 40, "titre": "Ancienne aussi"}]}""")
            // The first poll delivers nothing. It only moves the cursor to the highest id seen, 40
            // of 12 and 40, so existing notifications are never shown.
            assertEquals(0, push.pollAndNotify())
            assertEquals(40, prefs.lastNotifId)

            list.writeText("""{"notifications": [{"id": 41, "titre": "<b>Réunion</b> &amp; parents", "corps": "Samedi&nbsp;10 h"}]}""")
            // Subscribes to incoming before polling; yield lets the async block start collecting
            // before the poll emits.
            val delivered = async { push.incoming.first() }
            yield()
            assertEquals(1, push.pollAndNotify())
            // Tags are stripped and entities decoded: "&amp;" becomes "&" and "&nbsp;" a plain
            // space.
            assertEquals("Réunion & parents", delivered.await().titre)
            assertEquals("Samedi 10 h", delivered.await().corps)
            assertEquals(41, prefs.lastNotifId)
            // The second poll asks only for ids after the stored cursor, 40.
            assertTrue(notifications.requests.last().query.contains("since=40"))
        }
    }

    @Test
    fun theLicenceHubRefusalLeavesTheAppUnconfigured() = runBlocking {
        // No school is configured here, so the licence hub's refusal is the only answer.
        val license = koin.get<LicenseManager>()
        assertTrue(license.selectSchool(12).isFailure)
        // findSchool throws rather than returning a Result, hence runCatching.
        assertTrue(runCatching { license.findSchool("https://batisseurs.example") }.isFailure)
        // A refused school leaves no configuration, no saved ConfigStore entry and no licence key
        // behind.
        assertFalse(koin.get<AppPreferences>().isConfigured)
        assertNull(koin.get<ConfigStore>().load())
        assertNull(koin.get<AppPreferences>().licenseKey)
    }

    @Test
    fun preferencePropertiesPersistThroughTheStorage() {
        val prefs = koin.get<AppPreferences>()
        prefs.userRole = "parent"
        prefs.selectedChildMatricule = "EL-0042"
        // Stored trimmed and lowercased, so " Dark " reads back as "dark".
        prefs.themeMode = " Dark "
        prefs.readNotifIds = setOf(9, 5)
        prefs.lastNotifId = 41
        prefs.autoUpdate = false
        prefs.structureScope = 3

        // A new AppPreferences over a new SecureStorage reads only what was written to the shared
        // preference file.
        val reread = AppPreferences(SecureStorage(context))
        assertEquals("parent", reread.userRole)
        assertEquals("EL-0042", reread.selectedChildMatricule)
        assertEquals("dark", reread.themeMode)
        // Set equality, so the order written does not matter.
        assertEquals(setOf(5, 9), reread.readNotifIds)
        assertEquals(41, reread.lastNotifId)
        assertFalse(reread.autoUpdate)
        assertEquals(3, reread.structureScope)

        prefs.themeMode = "sepia"
        // clearSession runs on one instance while another wrote "sepia". A third instance then
        // reads the theme "system", no role and no structure scope.
        reread.clearSession()
        val afterLogout = AppPreferences(SecureStorage(context))
        assertEquals("system", afterLogout.themeMode)
        assertNull(afterLogout.userRole)
        assertNull(afterLogout.structureScope)
        assertFalse(afterLogout.autoUpdate)
    }
}
