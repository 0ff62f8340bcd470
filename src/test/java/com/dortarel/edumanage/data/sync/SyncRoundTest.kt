/*
 * Runs sync rounds of SyncEngine against a local server that answers from /school-sync, then reads
 * the results through DataRepository and OfflineBook. It uses the Koin graph already running
 * globally rather than starting its own. signedIn stores a school pointing at this server, plus a
 * session, so every test begins synced-ready with no sign-in request. Each test syncs one entity
 * group and checks what the local database gives back.
 */
package com.dortarel.edumanage.data.sync

import com.dortarel.edumanage.data.config.ConfigStore
import com.dortarel.edumanage.data.config.SchoolConfig
import com.dortarel.edumanage.data.prefs.AppPreferences
import com.dortarel.edumanage.data.repository.Course
import com.dortarel.edumanage.data.repository.DataRepository
import com.dortarel.edumanage.data.repository.OfflineBook
import com.dortarel.edumanage.data.repository.PayLine
import com.dortarel.edumanage.platform.AndroidKeyStoreStub
import com.dortarel.edumanage.stubs.SchoolServerStub
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRoundTest {
    companion object {
        /**
         * Installed once before any test, ahead of the SecureStorage behind the global
         * preferences.
         */
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStub.install()
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own server, closed in stop.
     */
    private val school = SchoolServerStub(Paths.get(javaClass.getResource("/school-sync")!!.toURI()))

    @After
    fun stop() = school.close()

    /** The graph EduManageApp started, behind a stored school whose API is the stand-in. */
    private fun signedIn(): Koin {
        // GlobalContext.get() throws if no graph has been started.
        val koin = GlobalContext.get()
        val prefs = koin.get<AppPreferences>()
        koin.get<ConfigStore>().save(
            SchoolConfig(ecoleId = "12", ecoleNom = "Les Bâtisseurs", urlPublic = "https://batisseurs.example", urlApi = school.url, cleLicence = "LIC-12"),
        )
        // Session fields are written directly, so no login request reaches the server.
        prefs.jwtToken = "jwt-1"
        prefs.userId = "7"
        prefs.userRole = "comptable"
        return koin
    }

    @Test
    fun paymentQueuedOfflineIsPushedAndPulledRowsAreReadBack() = runBlocking {
        val koin = signedIn()
        val sync = koin.get<SyncEngine>()
        val repo = koin.get<DataRepository>()
        val book = koin.get<OfflineBook>()

        // First round: the pupil, the fee and an earlier payment land in the database.
        sync.sync(SyncEntities.FINANCE).getOrThrow()
        assertEquals("Kabeya Mulumba Grâce", repo.findStudent("E001")!!.fullName)
        // single() also checks that the pupil has exactly one fee line after the first round.
        val line = book.statement("E001")!!.lines.single()
        assertEquals(50.0, line.rest, 0.0)

        // Offline: more than the rest due is refused, the rest itself is queued.
        try {
            // 80 against a remaining 50 must throw IllegalArgumentException; fail runs only if it
            // does not.
            book.pay("E001", listOf(PayLine(line.fee, 80.0)), "especes", "2024-11-05")
            fail("dépasse le reste dû")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("dépasse le reste dû"))
        }
        // Paying exactly the 50 still due is accepted offline and queued.
        book.pay("E001", listOf(PayLine(line.fee, 50.0)), "especes", "2024-11-05")
        val journal = book.journal("2024-11-05")
        // One operation waits locally, and the statement already shows 0 left before anything is
        // sent.
        assertEquals(1, journal.pendingLocal)
        assertEquals(0.0, book.statement("E001")!!.lines.single().rest, 0.0)

        // Second round: the queued payment goes to the school.
        sync.sync(SyncEntities.FINANCE).getOrThrow()
        // (The scheduler may also have pushed it after the enqueue.)
        val push = school.requests.last { it.path == "/sync/push.php" }
        // The push body must carry exactly one operation, so the payment is sent once.
        val op = Json.parseToJsonElement(push.body).jsonObject["operations"]!!.jsonArray.single().jsonObject
        assertEquals("paiements", op["entity"]!!.jsonPrimitive.content)
        assertEquals(50.0, op["payload"]!!.jsonObject["montant_paye"]!!.jsonPrimitive.double, 0.0)
        // Leaving out locally pending rows, the paiements rows come down to the single id 901 the
        // pull returned.
        assertEquals(listOf("901"), repo.rowsFor("paiements").filterNot(repo::isLocalPending).map { repo.text(it, "id") })
    }

    @Test
    fun aPulledRecordWithANullIdIsKeptUnderItsCourseCode() = runBlocking {
        val koin = signedIn()
        val sync = koin.get<SyncEngine>()
        // The fixture's course record has a null id, yet the round finishes with no error in the
        // engine state.
        sync.sync(listOf("cours")).getOrThrow()
        assertNull(sync.state.value.error)
        // The record is stored under its course code MATH instead of being dropped.
        assertEquals(listOf(Course("MATH", "Mathématiques")), koin.get<DataRepository>().courses())
    }

    @Test
    fun aYearRankingOverTwoPeriodsScoresTheirMarksAgainstBothPeriodsMaxima() = runBlocking {
        val koin = signedIn()
        // The ranking must divide by the maxima of both periods, not of one: 28 out of 40 gives
        // 70.0. single() also checks that 6A ranks one pupil.
        koin.get<SyncEngine>().sync(SyncEntities.NOTES).getOrThrow()
        // 16 and 12 out of 20 in each of P1 and P2: 28 out of 40.
        assertEquals(70.0, koin.get<DataRepository>().classRanking("6A").single().percentage!!, 0.001)
    }
}
