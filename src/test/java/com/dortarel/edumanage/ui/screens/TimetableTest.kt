/*
 * As a teacher, opens the timetable, checks today's geography lesson and its hours, then opens the
 * lesson to see its room.
 */
package com.dortarel.edumanage.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dortarel.edumanage.AppTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A teacher's "Mon horaire" tile shows the day's lessons the school serves and opens one. */
@RunWith(RobolectricTestRunner::class)
class TimetableTest : AppTestBase() {
    @Test
    fun theTeachersScheduleShowsTodaysLessonAndOpensIt() {
        configured("school-staff")
        signedIn("teacher")
        launch()
        openTile("Mon horaire")
        shows("Mon emploi du temps")
        shows("Géographie")
        // substring, because the time range is only part of a longer label.
        shows("07:30 – 08:20", substring = true)
        // The first of the matching texts is the lesson entry.
        compose.onAllNodesWithText("Géographie")[0].performClick()
        shows("Horaire")
        shows("Salle 3")
    }
}
