package com.dortarel.edumanage.db

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The schema runs on a plain Application rather than the app's own.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EduManageDatabaseTest {
    @Test
    fun pulledRowsAndQueuedOperationsRoundTrip() {
        val driver = AndroidSqliteDriver(EduManageDatabase.Schema, ApplicationProvider.getApplicationContext(), null)
        val db = EduManageDatabase(driver)
        val q = db.eduManageQueries
        // A pull writes records and the entity's meta in one transaction, as SyncEngine does.
        db.transaction {
            q.upsertEntity("eleve", "E1", "2025", """{"nom":"Kabila"}""", "2025-01-02", "ctx")
            q.upsertEntity("eleve", "E1", "2025", """{"nom":"Kabeya"}""", "2025-01-03", "ctx")
            q.upsertEntity("eleve", "E2", "2025", """{"nom":"Mbuyi"}""", null, "other")
            q.upsertMeta("eleve", 42L, "2025-01-03", q.countEntities("eleve", "ctx").executeAsOne(), "ctx")
        }
        val rows = q.selectEntities("eleve", "ctx").executeAsList()
        assertEquals(listOf("""{"nom":"Kabeya"}"""), rows.map { it.payload })
        assertEquals(1L, q.getMeta("eleve", "ctx").executeAsOne().nb_records)

        // An offline operation waits in the queue until the server confirms it.
        q.enqueue("create", "paiement", "L1", "{}", 1L, "ctx", "Paiement", null)
        val op = q.pendingOps("ctx").executeAsOne()
        assertEquals(1L, q.countUnsent("ctx").executeAsOne())
        q.markConfirmed("S1", 2L, op.id, "ctx")
        assertEquals(0L, q.countUnsent("ctx").executeAsOne())
        assertEquals("S1", q.operationById(op.id, "ctx").executeAsOne().server_id)
        driver.close()
    }
}
