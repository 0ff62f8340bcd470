/*
 * Opens the notification centre with two unread notifications and marks them all read. It then
 * checks that the ids kept in preferences are exactly the two that were served.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification centre, opened from its dashboard tile. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTestBase() {
    @Test
    fun listsTheSchoolsNotificationsAndMarkingAllReadKeepsTheirIds() {
        configured("school-notif")
        signedIn()
        launch()
        openTile("Notifications")
        shows("Réunion des parents")
        shows("Paiement reçu")
        shows("2 non lues")
        compose.onNodeWithContentDescription("Tout marquer comme lu").performClick()
        shows("Tout est lu")
        // Exact set: marking all read must neither drop nor add an id.
        assertEquals(setOf(41, 42), prefs.readNotifIds)
    }
}
