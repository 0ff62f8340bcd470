package com.dortarel.edumanage.ui.screens.sync

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import com.dortarel.edumanage.data.sync.SyncEngine
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Centre de synchronisation": the device's queued operations; syncing now pulls from the school. */
@RunWith(RobolectricTestRunner::class)
class SyncCenterTest : AppTestBase() {
    @Test
    fun listsQueuedOperationAndSyncsNow() {
        configured("school-misc")
        signedIn("comptable")
        prefs.userId = "31"
        koin.get<SyncEngine>().enqueue("create", "paiements", "P-1", """{"matricule":"E001","montant":50}""")
        launch()
        openTile("Centre de synchronisation")
        shows("paiements · create")
        shows("1 opération(s) non confirmée(s)")
        // The app syncs by itself on opening (dashboard, resume), and a tap while one runs is ignored:
        // the tap waits until no sync has run for two seconds.
        val engine = koin.get<SyncEngine>()
        var quietSince = 0L
        compose.waitUntil(30_000) {
            val now = System.currentTimeMillis()
            if (engine.state.value.running) quietSince = 0L else if (quietSince == 0L) quietSince = now
            quietSince > 0L && now - quietSince > 2_000
        }
        shows("Synchroniser maintenant")
        val pulls = school!!.requests.count { it.path == "/sync/pull.php" }
        compose.onNodeWithText("Synchroniser maintenant").performClick()
        compose.waitUntil(15_000) { school!!.requests.count { it.path == "/sync/pull.php" } > pulls }
        assertTrue(school!!.requests.any { it.path == "/sync/push.php" && it.body.contains("\"paiements\"") })
    }
}
