/*
 * Pulls every sync entity under user 7 before launching. It then checks the pupil file as a parent
 * and as staff, the pupil cards, and the offline roll call. The roll call closes the server, saves
 * attendance offline and expects two pending changes. It then starts a new server on the same port
 * and syncs only presence, whose push must carry both marks and the excuse.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.data.sync.SyncEngine
import com.dortarel.edumanage.data.sync.SyncEntities
import com.dortarel.edumanage.stubs.SchoolServerStub
import java.net.URI
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Mon dossier", the pupil cards and the offline roll call ("Présences"). */
@RunWith(RobolectricTestRunner::class)
class PupilFileTest : AppTestBase() {
    /**
     * A getter, so each use fetches the engine from Koin again.
     */
    private val sync get() = koin.get<SyncEngine>()

    /** The school's pupils, marks and payments already pulled to the device. */
    private fun synced(role: String) {
        configured("school-pupilfile")
        signedIn(role)
        prefs.userId = "7"
        // getOrThrow makes a failed sync fail here, instead of showing up later as missing text.
        runBlocking { sync.sync(SyncEntities.ALL).getOrThrow() }
        launch()
    }

    @Test
    fun aPupilsFileShowsIdentityMarksAndPayments() {
        // Chosen before the sync and launch, so the parent's view opens on this pupil.
        prefs.selectedChildMatricule = "EL-301"
        synced("parent")
        openTile("Présences")
        shows("Sexe: F · Né(e): 2014-03-02")
        shows("Mathématiques · 1re période")
        shows("Minerval · 100 USD · 2026-10-01")
        // Billed 150 less paid 100 leaves 50.
        shows("Facturé 150 · Payé 100 · Reste 50")
    }

    @Test
    fun staffSearchAPupilAndOpenTheFile() {
        synced("admin")
        openTile("Mon dossier")
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        shows("Aucun élève ne correspond à « zzz ».")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Kabeya")
        openTile("Kabeya Mulumba Grâce")
        shows("EL-301 · 6A")
        shows("Mathématiques · 1re période")
    }

    @Test
    fun aPaymentFromAnEarlierYearIsNotSetAgainstThisYearsFees() {
        synced("admin")
        openTile("Mon dossier")
        compose.onNode(hasSetTextAction()).performTextInput("Ilunga")
        openTile("Ilunga Bora")
        // Only the 40 paid this year counts against the 150: 150 − 40 = 110. An earlier year's
        // payment must not be added.
        shows("USD : payé 40 / 150 · reste 110")
    }

    @Test
    fun aPupilSeesTheirCard() {
        configured("school-pupilfile")
        signedIn("student")
        launch()
        openTile("Ma carte d'élève")
        shows("Amani Kasongo")
        shows("EL-101")
        // single(): the own card is fetched exactly once, with type=eleve.
        assertTrue(school!!.requests.single { it.path == "/cards/card.php" }.query == "type=eleve")
    }

    @Test
    fun staffOpenAChosenPupilsCard() {
        synced("admin")
        openTile("Cartes élèves")
        openTile("Kabeya Mulumba Grâce")
        shows("EL-301")
        shows("2026-2027")
    }

    @Test
    fun theOfflineRollCallIsKeptLocallyAndSentOnceTheSchoolAnswers() {
        synced("admin")
        openTile("Présences")
        shows("Choisissez une classe pour faire l'appel.")
        // The port is kept so the server started later listens where the app already points.
        val port = URI(school!!.url).port
        // With the server closed, saving the roll call has to fall back to offline.
        school!!.close()
        compose.onNodeWithText("6A").performClick()
        shows("absent")
        compose.onAllNodesWithText("absent")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Fièvre")
        compose.onAllNodesWithText("en retard")[1].performClick()
        compose.onNodeWithText("Enregistrer l'appel").performClick()
        shows("Appel enregistré hors-ligne, synchronisation différée.")
        assertEquals(2L, sync.pendingCount())

        // A new server on the same port, fed from the same fixture directory as the closed one.
        school = SchoolServerStub(Paths.get(javaClass.getResource("/school-pupilfile")!!.toURI()), port)
        // Syncing presence alone sends the queued roll call; the last push is the one checked.
        runBlocking { sync.sync(listOf("presence")).getOrThrow() }
        val push = school!!.requests.last { it.path == "/sync/push.php" }.body
        assertTrue(push, "ABSENT_NJ" in push && "Fièvre" in push && "RETARD_NJ" in push)
    }
}
