package com.dortarel.edumanage.data.sync

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.schedulers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.stubs.SchoolServerStub
import java.net.URI
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The background work WorkManager runs with the app closed. Robolectric starts no manifest
 * provider, so each test sets WorkManager up as the manifest's androidx.startup entry does on a
 * device, on a test database and with no system scheduler: queued work waits until the test meets
 * its constraint and starts it, as work-testing's driver (not served here) does.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest : AppTestBase() {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var wm: WorkManagerImpl

    @Before
    fun workManager() {
        val config = Configuration.Builder().build()
        val executor = WorkManagerTaskExecutor(config.taskExecutor)
        val db = WorkDatabase.create(ctx, executor.serialTaskExecutor, config.clock, true)
        wm = WorkManagerImpl(ctx, config, executor, db, schedulersCreator = schedulers())
        WorkManagerImpl.setDelegate(wm)
    }

    @After
    fun noWorkManager() = WorkManagerImpl.setDelegate(null)

    private fun queued(name: String) = wm.getWorkInfosForUniqueWork(name).get().singleOrNull()

    /** The network is there: WorkManager starts the queued work [name]. */
    private fun constraintMet(name: String) {
        val info = queued(name)!!
        WorkLauncherImpl(wm.processor, wm.workTaskExecutor).startWork(StartStopToken(WorkGenerationalId(info.id.toString(), info.generation)))
    }

    /** Waits for [done] while the main thread runs what WorkManager hands it (the worker's start). */
    private fun afterWork(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Test
    fun afterSignInThePeriodicSyncIsQueuedAndItsWorkerPullsAndNotifiesANewItem() {
        configured("school-worksync")
        val scenario = launch()
        shows("Identifiants")
        compose.onNodeWithText("Identifiants").performClick()
        compose.onNodeWithText("Identifiant").performTextInput("mkabila")
        compose.onNodeWithText("Mot de passe").performTextInput("secret")
        compose.onNodeWithText("Se connecter").performClick()
        shows("Mon profil")
        val sync = queued("edumanage-sync")!!
        assertEquals(WorkInfo.State.ENQUEUED, sync.state)
        assertEquals(15 * 60_000L, sync.periodicityInfo!!.repeatIntervalMillis)

        // The app is closed; notification 42 has not been seen on this device yet.
        scenario.close()
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        manager.cancelAll()
        val notifications = shadowOf(manager)
        prefs.notifInitialized = true
        prefs.lastNotifId = 41
        val sent = school!!.requests.size
        constraintMet("edumanage-sync")
        afterWork {
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Réunion des parents" }
        }
        assertTrue(school!!.requests.drop(sent).any { it.path == "/sync/pull.php" })
    }

    @Test
    fun aPaymentQueuedWhileTheSchoolIsOutOfReachIsPushedByTheBackgroundPush() {
        configured("school-worksync")
        signedIn("comptable")
        prefs.userId = "31"
        val scenario = launch()
        shows("Mon profil")
        val port = URI(school!!.url).port
        school!!.close()
        val scheduler = koin.get<SyncScheduler>()
        koin.get<SyncEngine>().enqueue("create", "paiements", "P-2", """{"matricule":"E001","montant":50}""", label = "Paiement E001 · 50 USD")
        // The app's own push fails and the background push waits for the network.
        compose.waitUntil(15_000) { scheduler.health.value.nextRetryAt != null && queued("edumanage-push") != null }
        // The app is gone (its own retry with it); the school is reachable again.
        scenario.close()
        scheduler.stop()
        school = SchoolServerStub(Paths.get(javaClass.getResource("/school-worksync")!!.toURI()), port)
        constraintMet("edumanage-push")
        afterWork { school!!.requests.any { it.path == "/sync/push.php" && it.body.contains("\"paiements\"") } }
    }

    @Test
    fun aNewerVersionShowsTheUpdateSheetAndPlusTardSnoozesIt() {
        configured("school-worksync/update")
        launch()
        shows("Nouvelle version disponible")
        shows("1.1")
        compose.onNodeWithText("Plus tard").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nouvelle version disponible")).fetchSemanticsNodes().isEmpty() }
        assertEquals(2L, prefs.dismissedUpdateCode)
    }
}
